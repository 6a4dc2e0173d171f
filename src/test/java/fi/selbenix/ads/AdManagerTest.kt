package fi.selbenix.ads

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.util.AdsPrivateApi
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The started app's ad manager against the stand-in server: it keeps the server's MRAID script for
 * ad web views, and for slot ads it loads the server's ad selector, downloads the flight that the
 * selector lists, and gives that flight to its slot once the ad is unpacked.
 */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    companion object {
        private const val MRAID = "window.mraid = { getVersion: function () { return '3.0'; } };"

        @BeforeClass
        @JvmStatic
        fun startServer() {
            ServicesTestApp.start(files = mapOf("mraid/202602025/mraid.js" to MRAID))
            val data = ServicesTestApp.dataDir!!
            ZipOutputStream(File(data, "ads/flight-1.zip").apply { parentFile.mkdirs() }.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("index.html"))
                zip.write("<html><body>Ad</body></html>".toByteArray())
                zip.closeEntry()
            }
            // A selector of the server's shape: one flight, for the slot "top", once it is loaded.
            File(data, "slots/v2/android/demo/adselector.js").apply { parentFile.mkdirs() }.writeText(
                """
                var adSelector = { getInstance: function () {
                  var enabled = {}, shown = 0;
                  return {
                    getAdList: function () { return [{ uuid: "6f1c2a9e-0b7d-4c1e-9a55-3d2f8e4b7c10", id: "flight-1", url: "${ServicesTestApp.stub.baseUrl()}/ads/flight-1.zip" }]; },
                    enableAd: function (id) { enabled[id] = true; },
                    getAd: function (request) {
                      return { currentState: JSON.stringify({ shown: shown }), id: enabled["flight-1"] && request.slotName === "top" ? "flight-1" : null };
                    },
                    didShowAdForSlot: function (id, slot) { shown++; },
                    didNotShowAdForSlot: function (id, slot) {},
                    getState: function () { return JSON.stringify({ shown: shown }); },
                    setState: function (state) { shown = JSON.parse(state).shown; }
                  };
                } };
                """.trimIndent()
            )
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = ServicesTestApp.stop()
    }

    @Test
    fun keepsTheMraidScriptAndFillsASlot() {
        ServicesTestApp.launchLibrary().use {
            val adManager = Provider.adManager.get()!!
            val mraid = AdsPrivateApi.getMraidFile(adManager)!!
            ServicesTestApp.waitUntil { mraid.isFile }
            assertEquals(MRAID, mraid.readText())

            // The first request enables slot ads; the slot is filled once the flight is unpacked.
            val flight = ServicesTestApp.waitFor { adManager.nextFlightForSlot("top") }
            assertEquals("top", flight.slotName)
            assertEquals("flight-1", flight.identifier)
            assertTrue(flight.ad.localIndex.readText().contains("Ad"))
            assertEquals(null, adManager.nextFlightForSlot("bottom"))
        }
    }

    @Test
    fun oneAdLoadedIntoTwoContainersFailsInBothWhenItsDownloadFails() {
        ServicesTestApp.launchLibrary().use {
            val adManager = Provider.adManager.get()!!
            val failed = mutableListOf<File>()
            adManager.addPersistentListener(object : PersistentListener() {
                override fun onLoadFailed(adIdentifier: String, containerDir: File) { failed += containerDir }
            })
            val containers = listOf("a", "b").map { File(ApplicationProvider.getApplicationContext<Context>().filesDir, "ad-containers/$it") }
            // The second load of the same ad waits for the first one's download, which gets 404.
            val uuid = UUID.randomUUID()
            val url = URL("${ServicesTestApp.stub.baseUrl()}/ads/missing.zip")
            containers.forEach { adManager.loadAd(uuid, "flight-404", url, it) }
            ServicesTestApp.waitUntil { failed.toSet() == containers.toSet() }
        }
    }
}
