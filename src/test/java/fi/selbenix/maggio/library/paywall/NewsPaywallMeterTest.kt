/*
 * Drives NewsPaywallMeter with 2 free articles per 7 days and a clock lambda that reads the test's
 * variable now. Trace: a counts (1 used), a again is free, b counts (2 used), c is refused and 0
 * remain. Eight days later, past the 7-day period, both openings have expired, so 2 remain. c then
 * counts and 1 is used.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The meter rule: N metered articles within the period; a counted article reopens for free; old openings expire. */
@RunWith(RobolectricTestRunner::class)
class NewsPaywallMeterTest {
    @Test
    fun grantsTheFreeArticlesOfThePeriod() {
        val config = Gson().fromJson("""{"free_articles": 2, "period_days": 7, "hide_meter_strip": true}""", NewsPaywallMeterConfig::class.java)
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("meter-test", Context.MODE_PRIVATE)
        // Starts at day 100, so moving 8 days on stays clear of zero.
        var now = TimeUnit.DAYS.toMillis(100)
        // The lambda reads now on each call, so changing now moves the meter's clock.
        val meter = NewsPaywallMeter(config, prefs) { now }

        assertTrue(meter.meterConfig.hideMeterStrip)
        assertTrue(meter.consume("a"))
        assertTrue(meter.consume("a"))
        assertTrue(meter.consume("b"))
        assertFalse(meter.consume("c"))
        assertEquals(0, meter.numberOfRemainingFreeArticles)
        assertTrue(meter.isConsumedByArticle("b"))

        now += TimeUnit.DAYS.toMillis(8)
        assertEquals(2, meter.numberOfRemainingFreeArticles)
        assertTrue(meter.consume("c"))
        assertEquals(1, meter.numberOfUsedFreeArticles)
    }
}
