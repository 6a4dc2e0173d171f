/*
 * Writes an issue folder by hand: metadata XML with four pages in two items, a tar archive of four
 * thumbnails, and a state file marking download and extraction done but processing not. It then
 * drives a LibraryIssue through metadata loading, processing and preparation. preparedIssue runs
 * these steps in that order, idling the main looper until processing reaches PROCESSED and the
 * preparation callback fires. The first test turns the prepared issue into the reader's page model
 * and checks its spreads, pages, an archive entry and zoom. The second starts preparation again on
 * the already prepared issue.
 */
package fi.selbenix.editions.reader

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.presentationInfoToEditionsReaderModel
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.model.view.IssueViewModel
import java.io.File
import java.util.concurrent.Executor
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A downloaded issue folder (state file, metadata XML and the archive) is processed and opened:
 * its pages come out of the tar archive into the reader's page model.
 */
@RunWith(RobolectricTestRunner::class)
class OpenDownloadedIssueTest {
    private val guid = "0b1e1d2c-0000-4000-8000-000000000001"
    /**
     * Four page ids that differ only in their last digit, 1 to 4, so their order can be matched
     * against page numbers.
     */
    private val pageIds = (1..4).map { "0b1e1d2c-0000-4000-8000-00000000010$it" }

    /**
     * One page element whose resource URLs all name p<n> files; of these, only the thumbnail
     * p<n>.jpg is written into the archive.
     */
    private fun page(id: String, n: Int) = """<page><guid>$id</guid><analytics_id>p$n</analytics_id>
        <verticalpage width="600" height="800"><mdf>file://p$n.mdf</mdf><bitmap_store>file://p$n.bs</bitmap_store>
        <text_store>file://p$n.ts</text_store><thumbnail width="60" height="80">file://p$n.jpg</thumbnail></verticalpage></page>"""

    /**
     * Item a1 holds page 1 and item a2 holds pages 2 to 4, so the articles start on pages 1 and 2;
     * spreads are on and the maximum zoom is 3.0.
     */
    private val metadata = """<?xml version="1.0" encoding="utf-8"?>
        <issue guid="$guid" use_spreads="1" zoom_enabled="1" maximum_zoom_factor="3.0" metadata_version="1"
               package_version="1" display_type="native" product_name="Daily" product_tag="daily">
          <issuedescription>Daily 1/2026</issuedescription>
          <items>
            <item><id>a1</id><title>Front</title>${page(pageIds[0], 1)}</item>
            <item><id>a2</id><title>News</title>${page(pageIds[1], 2)}${page(pageIds[2], 3)}${page(pageIds[3], 4)}</item>
          </items>
        </issue>"""

    /**
     * Each entry's size is set before putArchiveEntry, because the tar header written there
     * carries it.
     */
    private fun writeTar(file: File, entries: Map<String, ByteArray>) {
        TarArchiveOutputStream(file.outputStream()).use { tar ->
            entries.forEach { (name, bytes) ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
    }

    /** The issue folder written, processed and prepared for presentation once. */
    private fun preparedIssue(): LibraryIssue {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The folder is cleared and recreated so that files from an earlier run cannot affect
        // processing.
        val base = File(context.filesDir, "issue-test").apply { deleteRecursively(); mkdirs() }
        File(base, "metadata-1.xml").writeText(metadata)
        // Thumbnail n is stored as entry p<n>.jpg, the name the metadata's thumbnail URL uses,
        // with the bytes "thumbnail n".
        writeTar(File(base, "archive-1.tar"), (1..4).associate { "p$it.jpg" to "thumbnail $it".toByteArray() })
        // Downloading and extracting are marked done and processing is not, so the issue starts
        // out ready to be processed.
        File(base, "state.json").writeText(
            """{"issueFileFormatVersion":3,"issueID":"$guid","archiveURL":"http://127.0.0.1/a.tar",
               "metadataURL":"http://127.0.0.1/m.xml","variantName":"native","dataNeedsProcessing":false,
               "metadataVersion":1,"archiveVersion":1,"metadataDownloadSize":-1,"archiveDownloadSize":-1,
               "isDoneDownloading":true,"isDoneExtracting":true,"isDoneProcessing":false,
               "expectedTotalBytes":0,"hasUnprocessedAdPages":false}"""
        )

        // Runs each task on the calling thread, so work handed to these executors finishes before
        // the handing call returns.
        val direct = Executor { it.run() }
        val tarKeyStore = TarKeyStore(context)
        val config = EditionsReaderConfiguration(CrosswordsConfig(false, null), false, false)
        val issue = LibraryIssue(guid, base, null, Factory(null, null, direct, tarKeyStore), direct, null, config, tarKeyStore)

        // The test requires a null result from loadMetadata before processing is continued.
        assertNull(issue.loadMetadata())
        assertTrue(issue.isProcessingContinuable)
        issue.continueProcessing()
        // Processing writes issue-1.json into the folder, which is checked next.
        waitUntil { issue.loadState.state == LoadState.State.PROCESSED }
        assertTrue(File(base, "issue-1.json").exists())

        var prepared = false
        issue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) { prepared = true }
            // Rethrowing from the callback makes a preparation failure fail the test.
            override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception) { throw e }
        })
        waitUntil { prepared }
        return issue
    }

    @Test
    fun processesAndOpensTheDownloadedIssueIntoThePageModel() {
        val issue = preparedIssue()
        val model = presentationInfoToEditionsReaderModel(EditionsReader.IssuePresentationInfo(IssueViewModel(issue.mIssue), null), null)
        // Cover alone on the right, pages 2 and 3 side by side, page 4 as the back page.
        assertEquals(listOf("Cover", "Spread", "Back"), model.spreads.map { it.javaClass.simpleName })
        // Page numbers run from 1 to 4 in metadata order.
        assertEquals((1..4).toList(), model.edition.pages.map { it.pageNumber })
        assertEquals(pageIds, model.edition.pages.map { it.id.toString() })
        val spread = model.spreads[1] as EditionsSpreadModel.Spread
        // The right side of the middle spread is page 3, and its thumbnail stream reads the
        // archive's p3.jpg entry.
        assertEquals("thumbnail 3", spread.right.paths.thumbnailStream().readBytes().decodeToString())
        // Article start pages come out as strings: 1 for a1 and 2 for a2.
        assertEquals(listOf("1", "2"), model.edition.articles.map { it.pageNumber })
        assertEquals(3.0f, model.edition.maxZoomFactor)
    }

    @Test
    fun anIssueAlreadyPreparedIsPreparedAgainForANewListener() {
        val issue = preparedIssue()

        // Reopening the edition prepares the same issue again.
        var preparedAgain = false
        issue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) { preparedAgain = true }
            override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception) { throw e }
        })
        // A single idle with no polling must be enough to deliver the second callback.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(preparedAgain)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // check throws IllegalStateException with "Timed out" once ten seconds have passed.
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
