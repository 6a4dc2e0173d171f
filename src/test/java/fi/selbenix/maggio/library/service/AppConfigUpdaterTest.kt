/*
 * Tests AppConfigUpdater against a StubServer serving ../stubs/server/data, and the parsed config
 * the user profile hands out. The first test runs three updates on one updater, profile and asset
 * pack source. A first download (200) stores the config, its ETag and the asset pack. A repeat
 * gets 304. After the server stops, a failure with code 0 leaves the stored config object
 * untouched. The other tests give JSON straight to setAppConfig and check tab groups, tab
 * filtering, colours and url_content. update and idleUntil carry the suspend call to the test
 * thread by advancing the main looper.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppConfigUpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun updatedThenNotModifiedAndAFailureKeepsTheStoredConfig() {
        val userProfile = Provider.static.userProfile
        val stub = StubServer.start(0, File("../stubs/server/data"))
        val assetPackSource = AssetPackSource()
        val updater = AppConfigUpdater(
            context,
            "fi.digilehdet",
            userProfile,
            stub.baseUrl() + "/config/v1",
            UrlAsyncFactory(URLDownloadQueue("test", context)),
            AssetPackDownloader(context, assetPackSource, Fetch(context.cacheDir, File(context.cacheDir, "tmp"), Provider.static.appdataNetworking)),
        )

        assertEquals(AppConfigUpdater.Result.Updated(200), update(updater))
        // Kept so the failed update can be checked by identity, not just equality.
        val stored = userProfile.appConfig
        assertNotNull(userProfile.appConfigETag)
        // The asset pack downloaded in the same update must be published to assetPackSource with
        // its layout file.
        assertNotNull(assetPackSource.assetPack?.getFile("news-layouts.json"))

        // A second run with nothing changed on the server reports NotUpdated with the 304 status.
        assertEquals(AppConfigUpdater.Result.NotUpdated(304), update(updater))

        // With the server stopped, no HTTP status comes back, and the test expects Failed with
        // code 0.
        stub.stop()
        assertEquals(AppConfigUpdater.Result.Failed(0), update(updater))
        // The failure must neither clear nor replace userProfile.appConfig.
        assertSame(stored, userProfile.appConfig)
    }

    @Test
    fun theProfileHandsOutTabGroupsTabsAndColours() {
        val userProfile = Provider.static.userProfile
        userProfile.setAppConfig(
            """
            {"tab_groups": [{"name": "news", "icon": "n.png", "tabs": ["b", "a"]}, {"name": "more", "icon": "m.png", "tabs": ["c"]}],
             "tabs_configuration": [{"identifier": "a", "name": "a", "title": "A"}, {"identifier": "b", "name": "b", "title": "B"},
                                    {"identifier": "c", "name": "c", "title": "C"}, {"identifier": "d", "name": "d", "title": "D"}],
             "tab_bar_background_color": {"light": "FAFAFA", "dark": "212121"}}
            """,
            "etag",
        )

        // Group order is kept as written in tab_groups.
        assertEquals(listOf("news", "more"), userProfile.appConfig!!.tabGroups.map { it.name })
        // Tabs come in the groups' order, and a tab of no group is left out.
        assertEquals(listOf("b", "a", "c"), userProfile.tabConfigurationsFilteredWithTabGroups!!.map { it.identifier })
        // ColorGroup takes the dark value first and the light one second. #212121 is the "dark"
        // entry and #FAFAFA the "light" one.
        assertEquals(
            ColorGroup(Color.parseColor("#212121"), Color.parseColor("#FAFAFA")),
            userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground,
        )
    }

    @Test
    fun aRegularTabAfterASpecialTabKeepsItsOwnUrlContent() {
        val userProfile = Provider.static.userProfile
        userProfile.setAppConfig(
            """
            {"tabs_configuration": [{"identifier": "s", "name": "_settings_", "title": "Settings"},
                                    {"identifier": "a", "name": "a", "title": "A", "url_content": "https://example.com/a"}]}
            """,
            "etag",
        )

        // single() fails unless exactly one tab remains. So the "_settings_" tab must be left out
        // of tabConfigurations, and tab a must still carry its own url_content.
        val tab = userProfile.appConfig!!.tabConfigurations!!.single()
        assertEquals("a", tab.identifier)
        assertEquals("https://example.com/a", tab.urlContent?.url?.toString())
    }

    /**
     * MainScope runs on the main looper, which Robolectric only runs when idled. idleUntil idles
     * it until the Deferred completes, and getCompleted then returns the result or rethrows the
     * update's exception.
     */
    private fun update(updater: AppConfigUpdater): AppConfigUpdater.Result {
        val result = MainScope().async { updater.updateAppConfigAndAssetPack() }
        idleUntil { result.isCompleted }
        return result.getCompleted()
    }

    private fun idleUntil(done: () -> Boolean) {
        // Downloads run on their own threads and retry after real seconds.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // Each round moves the paused looper clock 100 ms ahead, then sleeps 5 ms of real time
            // so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
        // Reached only when done() never turned true within the 30 s.
        error("timed out")
    }
}
