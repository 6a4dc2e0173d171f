/*
 * Holds one shared IapRestorer that stays null until configure builds one; each later configure
 * call replaces it.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity

import fi.selbenix.maggio.library.billing.PurchaseManager

object IapRestorerHolder {
    var iapRestorer: IapRestorer? = null

    fun configure(
        isNewsPaywallEnabled: Boolean,
        purchaseManager: PurchaseManager?,
        activityProvider: () -> Activity?,
    ) {
        iapRestorer = IapRestorer(isNewsPaywallEnabled, purchaseManager, activityProvider)
    }
}
