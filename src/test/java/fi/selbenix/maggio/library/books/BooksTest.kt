/*
 * Starts the app through ServicesTestApp with a config of two tab groups, news and books, which
 * replace the sample's. The test selects the books tab and waits for the book library's "FEATURED"
 * text. It then subscribes to the audio state of the controller from BooksGateway and starts live
 * audio from a URL on the stub server. It waits until the last state is Playing with the same
 * metadata.
 */
package fi.selbenix.maggio.library.books

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Books in the started app: the books tab group shows the book library (the stand-in of the book
 * library module) through the books gateway, and live audio started through the gateway reaches
 * the library's audio state.
 */
@RunWith(RobolectricTestRunner::class)
class BooksTest {
    companion object {
        /**
         * The members replace any of the same name in the sample config; with these two tab groups
         * the books tab sits at index 1.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = ServicesTestApp.start(
            """"books_config": {}""",
            """"books": {"app_identifier": "demo-books"}""",
            """"tab_groups": [
                {"name": "news", "icon": "news-tab.png", "tabs": ["front"]},
                {"name": "books", "icon": "editions-tab.png", "type": "books", "books_tabs": ["front_page"]}
            ]""",
        )

        @AfterClass
        @JvmStatic
        fun stopServer() = ServicesTestApp.stop()
    }

    @Test
    fun theBooksTabShowsTheLibraryAndPlaysLiveAudio() {
        ServicesTestApp.launchLibrary().use { library ->
            library.onActivity { activity ->
                val tabBar = activity.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
                assertEquals("books", tabBar.menu.getItem(1).title.toString())
                // Setting selectedItemId switches tabs as a tap would.
                tabBar.selectedItemId = tabBar.menu.getItem(1).itemId
            }
            // The library's screen counts as shown once a visible TextView reads exactly
            // "FEATURED".
            ServicesTestApp.waitUntil {
                var shown = false
                library.onActivity { activity -> shown = findText(activity.window.decorView, "FEATURED") != null }
                shown
            }

            val controller = BooksGateway.bookLibraryController()!!
            val states = mutableListOf<AudioPlayerGateway.StateContainer>()
            // Every state pushed after subscribing is recorded, so the last entry is the newest.
            controller.audioPlayerGateway.state.subscribe { states += it }
            // The stream URL points at the stub server, so playback needs no outside network.
            val metadata = LiveAudioMetadata("${ServicesTestApp.stub.baseUrl()}/live.mp3", true, "Radio", null, "Radio live", null)
            BooksGateway.liveAudioPlayer()!!.startPlayback(metadata, false)
            // Waiting on the last state alone would also pass on a later Playing, so the next line
            // checks its metadata too.
            ServicesTestApp.waitUntil { states.lastOrNull()?.state is LiveAudioPlayer.State.Playing }
            assertEquals(LiveAudioPlayer.State.Playing(metadata), states.last().state)
        }
    }

    /**
     * Depth first, the first match wins; a TextView under a hidden parent is not shown, so hidden
     * subtrees never match.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
