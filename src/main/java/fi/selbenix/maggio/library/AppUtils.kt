package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent

import androidx.core.content.edit
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.maggio.library.ui.LaunchActivity

/** Restarting the app, at once or when the app config asks for it. */
object AppUtils {
    private const val PREFERENCES = "fi.selbenix.maggio.library.AppUtils"
    private const val KEY_RESTART_IDENTIFIER = "force_foreground_restart_identifier"

    /** Starts the app's process again from the launch screen. */
    @JvmStatic
    fun restartApp(context: Context) {
        ProcessPhoenix.triggerRebirth(context, Intent(context, LaunchActivity::class.java))
    }

    /** Remembers the identifier of the config that the app was started with. */
    @JvmStatic
    fun saveForceForegroundRestartIdentifier(applicationContext: Context, identifier: String?) {
        applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            putString(KEY_RESTART_IDENTIFIER, identifier)
        }
    }

    /**
     * Restarts the app when the current config's identifier differs from the one that the app was
     * started with.
     */
    @JvmStatic
    fun restartAppIfIdentifierHasChanged(applicationContext: Context, currentIdentifier: String?) {
        val saved = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_RESTART_IDENTIFIER, null)
        if (saved != currentIdentifier) {
            restartApp(applicationContext)
        }
    }
}
