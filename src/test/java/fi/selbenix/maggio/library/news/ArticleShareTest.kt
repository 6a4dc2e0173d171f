/*
 * Drives the whole app in Robolectric against a StubServer through ArticleApp. The library opens,
 * the demo-harbour article is opened by its publisher id, and then a click on the Compose node
 * described as "Share" must start an ACTION_CHOOSER that wraps an ACTION_SEND. The companion
 * starts the server once for the class and puts the server property back afterwards.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sharing an article in the running app: the article view's share button opens the system share
 * sheet with the article's title and link.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleShareTest {
    /**
     * Start and stop run once per class, so every test here shares one server and the app-config
     * file that ArticleApp wrote with the article keys.
     */
    companion object {
        @BeforeClass @JvmStatic fun start() = ArticleApp.startServer()
        @AfterClass @JvmStatic fun stop() = ArticleApp.stopServer()
    }

    /**
     * An empty compose rule launches no activity of its own; it finds Compose nodes in the
     * activity that launchLibrary starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun shareButtonOpensTheShareSheetWithTheLink() {
        ArticleApp.launchLibrary().use {
            ArticleApp.openArticle("demo-harbour")
            // openArticle only waits for the opener's callback, so the looper gets another second
            // for the article view to build the top bar whose share item is clicked next.
            ArticleApp.idle(1000)
            compose.onNodeWithContentDescription("Share").performClick()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // nextStartedActivity pops the started-activity queue, and launchLibrary already took
            // the library's intent, so the next entry is expected to be the chooser.
            val chooser = ArticleApp.waitFor { shadowOf(app).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The send intent travels inside the chooser as EXTRA_INTENT.
            val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The expected text is the title, a blank line, then the share link built from
            // stub.baseUrl(), so it follows whatever address the server got.
            assertEquals(
                "New ferry line opens at the harbour\n\n${ArticleApp.stub.baseUrl()}/news/share/demo-harbour",
                send.getStringExtra(Intent.EXTRA_TEXT),
            )
            // The chosen target is reported for this article.
            assertEquals("demo-harbour", ArticleShareIntentReceiver.currentArticle?.publisherId)
        }
    }
}
