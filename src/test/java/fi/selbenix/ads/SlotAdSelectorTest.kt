/*
 * Drives SlotAdSelector over an inline selector script and a key-value store in a temporary
 * directory. Chosen ads are read back through SlotAdJsonProcessor with a stub loader. The script
 * offers its flight only to "top", and only after enableAd. It counts each display, and it reports
 * that count and the "lastShown" global parameter as its state.
 */
package fi.selbenix.ads

import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.NormalClock
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A slot gets a flight only once the selector script chooses it and its ad is loaded; showing it
 * updates the selector's state and the global parameters the script shares.
 */
@RunWith(RobolectricTestRunner::class)
class SlotAdSelectorTest {
    private val uuid = UUID.fromString("6f1c2a9e-0b7d-4c1e-9a55-3d2f8e4b7c10")
    private val url = URL("https://ads.invalid/flight-1.zip")

    // A selector script of the server's shape, serving one flight to the slot "top" once enabled.
    private val script = """
        var adSelector = { getInstance: function () {
          var enabled = {}, shown = 0;
          return {
            getAdList: function () { return [{ uuid: "$uuid", id: "flight-1", url: "$url" }]; },
            enableAd: function (id) { enabled[id] = true; },
            getAd: function (request) {
              var id = enabled["flight-1"] && request.slotName === "top" ? "flight-1" : null;
              return { currentState: JSON.stringify({ shown: shown }), id: id };
            },
            didShowAdForSlot: function (id, slot) { shown++; window.setRichieGlobalParams("lastShown", id + "@" + slot, 0); },
            didNotShowAdForSlot: function (id, slot) {},
            getState: function () { return JSON.stringify({ shown: shown, last: window.richieGlobalParams("lastShown") }); },
            setState: function (state) { shown = JSON.parse(state).shown; }
          };
        } };
    """.trimIndent()

    @Test
    fun slotGetsTheFlightOnlyWhenChosenAndLoaded() {
        val dir = Files.createTempDirectory("slot-ads").toFile()
        // The store runs each task on the calling thread, so the global parameter that the script
        // sets can be read right after adDidDisplay.
        val store = KeyValueStore(File(dir, "params.json"), { it.run() }, NormalClock())
        val container = File(dir, "slot-ads-v2")
        val ad = Ad(uuid, "flight-1", url, container)
        // The loader returns the ad only for this flight in this container, and null for anything
        // else.
        val adLoading = AdLoading { id, containerDir -> ad.takeIf { id == "flight-1" && containerDir == container } }
        val selector = SlotAdSelector(script, store)

        assertEquals(listOf(SlotAdInfo(uuid, "flight-1", url)), selector.adList)

        // Before enableAd, the script answers with a null id, so no ad is chosen, but its state
        // still comes through.
        val beforeEnabled = SlotAdJsonProcessor.processAd(selector.getAd("top")!!, adLoading, container)
        assertNull(beforeEnabled.ad)
        assertEquals("{\"shown\":0}", beforeEnabled.state)

        selector.enableAd("flight-1")
        val chosen = SlotAdJsonProcessor.processAd(selector.getAd("top")!!, adLoading, container)
        assertEquals(ad, chosen.ad)
        assertEquals("flight-1", chosen.identifier)
        // The script names no flight for any slot except "top".
        assertNull(SlotAdJsonProcessor.processAd(selector.getAd("bottom")!!, adLoading, container).ad)

        selector.adDidDisplay("flight-1", "top")
        assertEquals("flight-1@top", store.get("lastShown"))
        // The state holds the display count from didShowAdForSlot and the parameter read back
        // through richieGlobalParams.
        assertEquals("{\"shown\":1,\"last\":\"flight-1@top\"}", selector.state)

        selector.release()
        // After release, the selector answers no request.
        assertNull(selector.getAd("top"))
    }
}
