/*
 * Runs the action when the network check passes. Otherwise it shows a long toast with the given
 * string and runs the failure action. With a null context, the action runs without any check.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(
    activity: Context?,
    @StringRes stringId: Int = R.string.ui_richie_no_internet_connection,
    action: () -> Unit,
    failureAction: () -> Unit,
) {
    activity?.let {
        if (NetworkStateProvider.isInternetConnectionAvailable(activity)) {
            action()
        } else {
            Toast.makeText(it, stringId, Toast.LENGTH_LONG).show()
            failureAction()
        }
    } ?: action()
}
