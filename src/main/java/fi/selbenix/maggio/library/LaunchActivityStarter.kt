package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * An activity that needs the started app (one that Android brings back after the process was
 * restarted, say) sends the user through the launch screen while the app has not finished its start.
 * [savedInstanceState] is the state that the activity was brought back with; it is not restored.
 */
fun Activity.startLaunchActivityIfNeeded(@Suppress("UNUSED_PARAMETER") savedInstanceState: Bundle?) {
    if (Provider.static.standaloneState.state.value !is AppState.Ok) {
        startActivity(Intent(this, LaunchActivity::class.java))
        finish()
    }
}
