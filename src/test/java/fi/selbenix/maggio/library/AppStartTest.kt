/*
 * Starts the whole app against a StubServer that serves the data folder in ../stubs/server/data.
 * The server's address is passed through the LibraryApplication.SERVER_PROPERTY system property
 * before the Application reads it. LaunchActivity's start of LibraryActivity is captured by
 * Robolectric and relaunched by hand, because a started intent is only recorded. The test then
 * waits for the news front to draw an image, checks the tab bar's titles and writes the screen's
 * text and bitmap to files.
 */
package fi.selbenix.maggio.library

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.news.NewsImageView
import fi.selbenix.maggio.library.news.NewsRun
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.io.File
import java.time.Duration

/**
 * The app from its start, against the stand-in server: the app config and its asset pack are
 * fetched, the app starts, and the launch screen opens the library with one tab per tab group.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        private lateinit var stub: StubServer
        private var previousServer: String? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            stub = StubServer.start(0, File("../stubs/server/data"))
            // System.setProperty returns the previous value, which stopServer puts back.
            previousServer = System.setProperty(LibraryApplication.SERVER_PROPERTY, stub.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            stub.stop()
            // System.setProperty rejects null, so an empty string is set when no value was there
            // before.
            System.setProperty(LibraryApplication.SERVER_PROPERTY, previousServer ?: "")
        }
    }

    @Test
    fun launchOpensTheLibraryWithTheConfiguredTabs() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Install-time permissions, as a device grants them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ActivityScenario.launch(LaunchActivity::class.java).use {
            // Robolectric only records the intent that LaunchActivity starts, so the test polls
            // for it and launches it itself below.
            val started = waitFor { shadowOf(app).nextStartedActivity }
            assertEquals(LibraryActivity::class.java.name, started.component?.className)
            ActivityScenario.launch<LibraryActivity>(started).use { library ->
                // The news front is shown once its feed is laid out and its first image drawn.
                waitFor {
                    // waitFor waits for a non-null value, so takeIf turns false into null and
                    // keeps the loop going until an image is drawn.
                    var drawn: Boolean? = null
                    library.onActivity { activity ->
                        drawn = NewsRun.shownViews(activity.window.decorView)
                            .any { it is NewsImageView && it.imageView.drawable != null }.takeIf { it }
                    }
                    drawn
                }
                library.onActivity { activity ->
                    val tabBar = activity.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
                    val titles = (0 until tabBar.menu.size()).map { tabBar.menu.getItem(it).title.toString() }
                    // The order of the titles follows the tab groups of the served app config,
                    // from left to right.
                    assertEquals(listOf("news", "editions", "local", "search", "settings"), titles)
                    saveScreen(activity)
                }
            }
        }
    }

    /** What the library screen shows, as text and as a picture, in app/target/screen.txt and .png. */
    private fun saveScreen(activity: Activity) {
        val root = activity.window.decorView
        val text = StringBuilder()
        // Visits the views depth first and skips a hidden view together with its whole subtree.
        fun collect(view: View) {
            if (!view.isShown) return
            (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { text.appendLine(it) }
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { collect(group.getChildAt(it)) } }
        }
        collect(root)
        // The path is relative to the working directory of the test run.
        File("target/screen.txt").writeText(text.toString())
        // The bitmap takes the decor view's measured size, so the screen has to be laid out first;
        // Bitmap.createBitmap throws when a side is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Library screen:\n$text(picture: app/target/screen.png)")
    }

    private fun <T : Any> waitFor(get: () -> T?): T {
        // At most 600 rounds, each moving the looper clock on by 50 ms and sleeping 20 ms, which
        // makes 30 s of looper time and at least 12 s of wall time.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(20)
        }
        // The error names the app's standalone state, showing where the start stopped.
        error("timed out in state ${Provider.static.standaloneState.state.value}")
    }
}
