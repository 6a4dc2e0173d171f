package fi.selbenix.maggio.library.news

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.time.Duration

/**
 * Test support for the news jobs in the running app: the stand-in server on its data folder, and
 * the library screen opened from the app's start.
 */
object NewsRun {
    /** Starts the stand-in server and points the app at it. */
    fun startServer(): StubServer =
        StubServer.start(0, File("../stubs/server/data")).also { System.setProperty(LibraryApplication.SERVER_PROPERTY, it.baseUrl()) }

    /** The library screen, opened by the launch screen once the app has started. */
    fun launchLibrary(): ActivityScenario<LibraryActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ActivityScenario.launch(LaunchActivity::class.java).use {
            val started = waitFor { shadowOf(app).nextStartedActivity }
            return ActivityScenario.launch<LibraryActivity>(started as Intent)
        }
    }

    /** Runs the main looper, downloads arriving on it, until [get] gives a value (30 s at most). */
    fun <T : Any> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** Selects the bottom tab titled [title]. */
    fun selectTab(activity: Activity, title: String) {
        val tabBar = activity.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        val item = (0 until tabBar.menu.size()).map { tabBar.menu.getItem(it) }.first { it.title == title }
        tabBar.selectedItemId = item.itemId
    }

    /** Every view shown under [view], depth first. */
    fun shownViews(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) } }.orEmpty())

    /** The texts shown under [view], in view order. */
    fun shownTexts(view: View): List<String> = shownViews(view).mapNotNull { (it as? TextView)?.text?.toString() }
}
