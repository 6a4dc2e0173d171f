/*
 * Drives the search tab of the running app: it selects the tab titled "search", finds the
 * SearchView that is shown, submits a query and waits for the result texts. StubServer records
 * each search query string in searchQueries, and both the server and that list last for the whole
 * class. The second test detaches and reattaches the search fragment to rebuild its view, then
 * checks that a query typed into the new view still loads results.
 */
package fi.selbenix.maggio.library.news

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer

/**
 * The search tab: the query typed in is form-encoded into the tab group's search URL template,
 * and the feed that the stand-in's search answers is shown as the results list.
 */
@RunWith(RobolectricTestRunner::class)
class SearchNewsTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            stub = NewsRun.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            stub.stop()
        }
    }

    @Before
    fun forgetQueries() {
        // The list is shared with the server's handler threads, so it is cleared under the same
        // lock that the assertions read it with.
        synchronized(stub.searchQueries) { stub.searchQueries.clear() }
    }

    @Test
    fun searchesAndShowsTheResults() {
        NewsRun.launchLibrary().use { library ->
            library.onActivity { NewsRun.selectTab(it, "search") }
            val searchView = NewsRun.waitFor {
                var shown: SearchView? = null
                library.onActivity { activity -> shown = NewsRun.shownViews(activity.window.decorView).filterIsInstance<SearchView>().firstOrNull() }
                shown
            }
            // Passing true submits the query, as the keyboard's search key does, and this starts
            // the request.
            searchView.setQuery("Derby in", true)

            val results = NewsRun.waitFor {
                NewsRun.shownTexts(searchView.rootView).takeIf { "Home team wins the derby in extra time" in it }
            }
            // The space in "Derby in" is form-encoded as "+", and exactly one request was recorded
            // for one submit.
            assertEquals(listOf("q=Derby+in"), synchronized(stub.searchQueries) { stub.searchQueries.toList() })
            // Both headline prefixes are kept, so the equality would fail if the ferry article
            // showed up among these results.
            assertEquals(listOf("Home team wins the derby in extra time"), results.filter { it.startsWith("Home") || it.startsWith("New ferry") })
        }
    }

    @Test
    fun showsResultsAfterTheSearchViewIsRecreated() {
        NewsRun.launchLibrary().use { library ->
            library.onActivity { NewsRun.selectTab(it, "search") }
            val search = NewsRun.waitFor {
                var shown: SearchView? = null
                library.onActivity { activity -> shown = NewsRun.shownViews(activity.window.decorView).filterIsInstance<SearchView>().firstOrNull() }
                // findFragment walks up from the view to the fragment that owns it. A null result
                // keeps waitFor trying.
                shown?.let { FragmentManager.findFragment<SearchNewsFragment>(it) }
            }
            // The fragment stays while its view is taken down and built again.
            search.parentFragmentManager.beginTransaction().detach(search).commitNow()
            search.parentFragmentManager.beginTransaction().attach(search).commitNow()
            // The earlier SearchView belonged to the destroyed view, so the new one is looked up
            // by id under the fragment's current view.
            val searchView = NewsRun.waitFor { search.view?.findViewById<SearchView>(R.id.m_search_news_search_view)?.takeIf { it.isShown } }
            searchView.setQuery("ferry", true)

            NewsRun.waitFor { NewsRun.shownTexts(searchView.rootView).takeIf { "New ferry line opens at the harbour" in it } }
        }
    }
}
