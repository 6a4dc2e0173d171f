/*
 * Downloads one edition through the test app's download coordinator, lists it through the
 * downloads screen's content provider and then deletes it through a deletion coordinator that
 * shares the provider's deleter and coroutine scope. Each stage polls observable state (the
 * downloaded flag, the issue folder, the newest collected list) before the next one starts. The
 * scope is cancelled only after the deletion has shown up on disk and in the list.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.editions.EditionsTestApp
import fi.selbenix.maggio.library.editions.EditionsTestApp.DAILY_0
import fi.selbenix.maggio.library.editions.EditionsTestApp.waitUntil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Deleting a downloaded edition as the downloads screen does it: select it in edit mode and
 * delete the selection. The edition leaves the screen's list, the downloaded editions and the disk.
 */
@RunWith(RobolectricTestRunner::class)
class DeleteDownloadedEditionTest {
    /**
     * One stub server serves every test in the class; it starts before the first test and stops
     * after the last.
     */
    companion object {
        @BeforeClass @JvmStatic fun startServer() = EditionsTestApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = EditionsTestApp.stopServer()
    }

    @Test
    fun deletingTheSelectedEditionRemovesItFromTheListAndTheDisk() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val standalone = EditionsTestApp.standalone()
        val edition = EditionsTestApp.edition(standalone, DAILY_0)
        val downloaded = standalone.editions.downloadedEditionsProvider
        standalone.downloadCoordinator.download(edition)
        // Waits for both conditions, so the download is complete and no longer tracked as active
        // before its folder is checked.
        waitUntil("download", 60_000) {
            downloaded.isEditionDownloaded(DAILY_0) && standalone.downloadCoordinator.activeDownloads.isEmpty()
        }
        // The `!!` fails the test here if the storage helper gives no folder for the edition.
        val issueDirectory = DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, DAILY_0.toString())!!
        assertTrue(issueDirectory.exists())

        val scope = MainScope()
        val contentProvider = DownloadedEditionsFragmentContentProvider(
            standalone, standalone.downloadCoordinator, standalone.editionsDeleter, scope,
        )
        val lists = mutableListOf<List<Edition>>()
        // Every emission is appended, so `lists.last()` is always the newest content the screen
        // would show.
        scope.launch { contentProvider.contentFlow.collect { lists += it } }
        scope.launch { contentProvider.load() }
        waitUntil("downloaded editions list") { lists.isNotEmpty() }
        assertTrue(DAILY_0 in lists.last().map { it.id })

        val deletion = DeletionCoordinator(standalone.editionsDeleter, scope)
        // Gives the coordinator the list the screen currently shows, before edit mode and
        // selection.
        deletion.allEditions = lists.last()
        deletion.enableEditMode()
        deletion.toggleEditionSelection(edition)
        deletion.deleteSelectedEditions()

        // The deletion runs in the scope, so both the folder and the newest list are polled until
        // the edition is gone from each.
        waitUntil("deletion") { !issueDirectory.exists() && lists.last().none { it.id == DAILY_0 } }
        // Stops the collector launched above, which would otherwise keep running on the main
        // scope.
        scope.cancel()
        assertFalse(downloaded.isEditionDownloaded(DAILY_0))
        assertTrue(deletion.selectedEditions.isEmpty())
    }
}
