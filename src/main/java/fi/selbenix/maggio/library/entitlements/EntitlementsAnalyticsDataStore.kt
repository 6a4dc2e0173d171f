package fi.selbenix.maggio.library.entitlements

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson

/**
 * Keeps the "analytics_data" of the last entitlements response across launches, as JSON in the
 * app's preferences. Null clears it.
 */
class EntitlementsAnalyticsDataStore(context: Context, private val gson: Gson) {
    private val prefs = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    var analyticsData: Map<*, *>?
        get() = prefs.getString(KEY, null)?.let { gson.fromJson(it, Map::class.java) }
        set(value) {
            prefs.edit { putString(KEY, value?.let { gson.toJson(it) }) }
        }

    private companion object {
        const val KEY = "analytics_data"
    }
}
