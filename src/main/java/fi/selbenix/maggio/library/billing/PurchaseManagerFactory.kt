/*
 * Builds a PurchaseManager from optional product identifiers, passing them, the activity and the
 * event callbacks through unchanged, or gives null when no product is configured.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

class PurchaseManagerFactory(
    private val singleProductIdentifier: String? = null,
    private val bundleProductIdentifier: String? = null,
    private val subscriptionProductIdentifiers: Array<String>? = null
) {
  fun create(activity: Activity, events: PurchaseManager.Events): PurchaseManager? {
    // An empty subscription array counts the same as null, so null is returned.
    if (singleProductIdentifier == null && bundleProductIdentifier == null && (subscriptionProductIdentifiers == null || subscriptionProductIdentifiers.isEmpty()))
      /* As there are no products there is not much use for the purchase manager */
      return null
    else
      return PurchaseManager(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIdentifiers, events)
  }
}
