/*
 * Tests the download of one edition, DAILY_2, through the app's download coordinator. Two
 * collectors on MainScope record the edition's download states, with repeats in a row dropped, and
 * every error. They run only while waitUntil drives the main looper. After the download, the test
 * checks that no error came, the order of the states, that this edition is the only one listed as
 * downloaded, and that two marker files exist in its internal download folder.
 */
package fi.selbenix.maggio.library.editions

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.editions.EditionsTestApp.DAILY_2
import fi.selbenix.maggio.library.editions.EditionsTestApp.waitUntil
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Downloading an edition as a tap in the edition lists starts it: through the app's download
 * coordinator, the presenter and the issue downloader, which fetches the issue's download info,
 * its encrypted metadata and its encrypted archive from the server and prepares the issue for
 * reading.
 */
@RunWith(RobolectricTestRunner::class)
class EditionDownloadTest {
    companion object {
        /**
         * The server runs for the whole class, and EditionsTestApp points the app at it.
         */
        @BeforeClass @JvmStatic fun startServer() = EditionsTestApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = EditionsTestApp.stopServer()
    }

    @Test
    fun downloadGoesFromDownloadingToCompletedAndLeavesTheEditionOnDisk() {
        // standalone() returns once the catalog update has succeeded, so edition() below can find
        // DAILY_2.
        val standalone = EditionsTestApp.standalone()
        val coordinator = standalone.downloadCoordinator
        val edition = EditionsTestApp.edition(standalone, DAILY_2)
        // This precondition shows the final download state comes from this test.
        assertFalse(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY_2))

        val states = mutableListOf<EditionDownloadState>()
        val errors = mutableListOf<EditionDownloadError>()
        val scope = MainScope()
        scope.launch {
            // Only changes are added, so repeated emissions of the same state count once.
            coordinator.activeDownloadsFlow.collect { downloads ->
                downloads[DAILY_2]?.state?.let { if (states.lastOrNull() != it) states += it }
            }
        }
        scope.launch { coordinator.errorFlow.collect { errors += it } }

        coordinator.download(edition)
        waitUntil("download of ${edition.title}", 60_000) {
            // && binds tighter than ||, so the wait ends on the first error, or when the edition
            // is downloaded and no download is active; the limit is 60 s.
            errors.isNotEmpty() || standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY_2) &&
                coordinator.activeDownloads.isEmpty()
        }
        // Cancelling stops both collectors before their lists are read.
        scope.cancel()

        assertEquals(emptyList<EditionDownloadError>(), errors)
        // Preparing for presentation, if it is seen, comes between downloading and completion.
        assertEquals(
            listOf(EditionDownloadState.DOWNLOADING, EditionDownloadState.COMPLETED),
            states.filter { it != EditionDownloadState.PREPARING_FOR_PRESENTATION },
        )
        // No other edition may be listed as downloaded.
        assertEquals(
            listOf(DAILY_2),
            standalone.editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id },
        )
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The folder is the internal storage one named by the edition's UUID; !! fails the test
        // when no path is given.
        val issueDirectory = DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, DAILY_2.toString())!!
        assertTrue(File(issueDirectory, "readyToBePreparedForPresentation").exists())
        assertTrue(File(issueDirectory, "state.json").exists())
    }
}
