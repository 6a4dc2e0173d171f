/*
 * Opens a section link through the app's universal link opener, then waits until a
 * NewsSectionFragment anywhere in the fragment tree shows the sport section's headlines. The
 * server runs on the shared data folder for the whole class. Each read of the view tree happens
 * inside onActivity on the main thread, while NewsRun.waitFor pumps the looper so that the feed
 * download can arrive.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer

/**
 * A section front: a link that the news config's link parser reads as a section opens the
 * section's feed, under the section base URL, over the current tab.
 */
@RunWith(RobolectricTestRunner::class)
class NewsSectionTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            stub = NewsRun.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }

    /**
     * Walks the fragment tree depth first, listing each fragment before its children, so a section
     * fragment nested under a tab's fragment is still found.
     */
    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    @Test
    fun opensTheSectionFront() {
        NewsRun.launchLibrary().use { library ->
            val opener = NewsRun.waitFor { Provider.universalLinkOpener.value }
            // HANDLED means the opener claimed the link, and the empty callback ignores whatever
            // it reports back. The section fragment only appears later, once the looper runs.
            assertEquals(
                SelectionItemAction.HANDLED,
                opener.tryToOpenUniversalLink("${stub.baseUrl()}/sections/sport", NavigationSource.AppNavigation, null) {},
            )

            // onActivity runs its block synchronously, so shown is set before it is returned. It
            // stays null until the section's texts include the marathon headline, which keeps
            // waitFor pumping past the download.
            val texts = NewsRun.waitFor {
                var shown: List<String>? = null
                library.onActivity { activity ->
                    val section = activity.supportFragmentManager.all().filterIsInstance<NewsSectionFragment>().firstOrNull()
                    shown = section?.view?.let { NewsRun.shownTexts(it) }?.takeIf { "City marathon opens registration" in it }
                }
                shown
            }
            // Only the two sport headlines are compared, in view order, so any other texts in the
            // section don't affect the result.
            assertEquals(
                listOf("Home team wins the derby in extra time", "City marathon opens registration"),
                texts.filter { it.startsWith("Home team") || it.startsWith("City marathon") },
            )
        }
    }
}
