package fi.selbenix.maggio.library.news.savedarticles

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import androidx.core.view.allViews
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.NewsRun
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.LaunchActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The saved-articles tab of the news group: a news feed that the stand-in server makes from the
 * signed-in user's saved list. An article that the user saves, here one of a section front, shows
 * in it, and goes once removed.
 */
@RunWith(RobolectricTestRunner::class)
class SavedArticlesTabTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = ServicesTestApp.start()
        @AfterClass @JvmStatic fun stop() = ServicesTestApp.stop()
    }

    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    @Test
    fun listsAnArticleOnceSavedAndDropsItOnceRemoved() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ServicesTestApp.launchLibrary().use { library ->
            // The settings page's sign-in button opens the sign-in page, which sends the user back
            // to the app with a token naming the user.
            library.onActivity { Provider.navigationCoordinator.value!!.showModalSignInView(emptyMap()) }
            ServicesTestApp.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
            val token = "h." + Base64.encodeToString("""{"sub":"reader-1"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".s"
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("fi.selbenix.maggio.library.standalone://login?token=$token&username=reader"))
            ActivityScenario.launch<LaunchActivity>(redirect.setClass(app, LaunchActivity::class.java)).use {
                ServicesTestApp.waitUntil { Provider.async!!.entitlementsProvider!!.jwt?.let { jwt -> "reader-1" in String(Base64.decode(jwt.split(".")[1], Base64.URL_SAFE)) } == true }
            }
            // The news group's third tab.
            library.onActivity { activity -> activity.window.decorView.allViews.filterIsInstance<ViewPager>().first { it.isShown }.currentItem = 2 }
            fun savedTabTexts(): List<String> {
                var texts = emptyList<String>()
                library.onActivity { activity ->
                    val tab = activity.supportFragmentManager.all().filterIsInstance<News3000Fragment>().single {
                        it.requireArguments().getParcelable<NewsFeedClientConfiguration>("news_list_configuration")!!.url.contains("saved-articles")
                    }
                    texts = tab.view?.let { NewsRun.shownTexts(it) }.orEmpty()
                }
                return texts
            }
            val saved = Provider.async!!.savedArticlesService!!

            // What the article view's save button does.
            library.onActivity { saved.toggleArticle("demo-marathon") }
            ServicesTestApp.waitUntil { "City marathon opens registration" in savedTabTexts() }

            library.onActivity { saved.toggleArticle("demo-marathon") }
            ServicesTestApp.waitUntil { "City marathon opens registration" !in savedTabTexts() && !saved.isSaved("demo-marathon") }
        }
    }
}
