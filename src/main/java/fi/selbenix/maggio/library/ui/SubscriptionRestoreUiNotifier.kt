/*
 * Picks and posts a short toast after a purchase restore. It stays silent when an automatic
 * restore was in progress and either failed or found no subscriptions.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

class SubscriptionRestoreUiNotifier(
    private val resources: Resources,
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    private val toastPoster = Provider.static.toastPoster

    fun notifyUserIfNeeded(purchaseDescriptions: InAppPurchaseDescriptions?, error: Boolean) {
        // Reads the automatic-restore flag before clearing it, so each call consumes the flag
        // once; with no restorer the flag counts as false.
        val hasInterruptedActivation = automaticIapRestorer != null && automaticIapRestorer.restoringPaywallPurchasesAutomatically
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false
        if (hasInterruptedActivation && error) {
            // don't show errors of an automatic restore
            return
        }

        // A null description or a null subscription list counts as having no subscriptions.
        val hasSubscriptions = purchaseDescriptions?.subscriptions?.isNotEmpty() ?: false
        if (!hasSubscriptions && hasInterruptedActivation) {
            // don't show anything if an automatic restore found no subscriptions
            return
        }

        // The error case is checked first, so a failed manual restore shows the error string even
        // when subscriptions were returned.
        val message = when {
            error -> resources.getString(R.string.ui_detail_error_restore)
            !hasSubscriptions -> resources.getString(R.string.ui_no_subscription_to_restore)
            else -> resources.getString(R.string.ui_subscription_restored)
        }
        toastPoster.post(message, Toast.LENGTH_SHORT)
    }
}
