package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import java.util.Date
import kotlinx.coroutines.CoroutineScope

fun vacuumNewsCache(
    preferences: SharedPreferences,
    scope: CoroutineScope
) {
    // Vacuum at most once in 24 hours.
    val lastVacuumDate = preferences.getDate("lastvacuumcachedate")
    // With no stored date, the last vacuum counts as time 0, so the first run always vacuums.
    val durationSinceLastVacuum = Date().time - (lastVacuumDate?.time ?: 0L)

    val minimumDurationSinceLastVacuum = 1000 * 60 * 60 * 24

    if (durationSinceLastVacuum > minimumDurationSinceLastVacuum) {
        Log.debug { "Vacuuming news cache" }
        // The date is saved before the vacuum starts, so a failed vacuum still waits another 24
        // hours.
        preferences.edit {
            putDate("lastvacuumcachedate", Date())
        }

        scope.launchWithOuterScope {
            runCatching {
                Provider.newsCache.single.valueOrThrow()
            }.onFailure { error ->
                Log.warn(error)
            }.onSuccess { cache ->
                cache.value?.vacuum()
            }
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuumDate" }
    }
}
