package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseCheckResult.Purchase
import fi.selbenix.maggio.library.billing.PurchaseCheckResult.SubscriptionUpdate
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.rxjava.Single

/**
 * Before the purchase itself, the fetchAllPurchasesSingle is used for fetching existing purchases of the specific user
 * After, the subscriptionUpgradeResult method determines if subscription upgrade/downgrade is required before buying the subscription
 *  - If yes, the update subscription method is called with the existing purchase token
 *  - If not, purchase method is called
 *
 * @param product Either a single, bundle or a subscription product identified product identifier.
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
  // The profile is read once, before fetching, and is then used to look up subscription groups.
  val userProfile = Provider.static.userProfile
  // A fetch failure or an exception while mapping ends in onError, where neither a purchase nor an
  // update is started.
  fetchAllPurchasesSingle()
      .map { inAppPurchaseDescriptions ->
        return@map subscriptionUpgradeResult(product, userProfile, inAppPurchaseDescriptions)
      }.subscribeBy(
          onSuccess = { result ->
            when (result) {
              is PurchaseCheckResult.Purchase -> {
                purchase(result.product)
              }

              is PurchaseCheckResult.SubscriptionUpdate -> {
                updateSubscription(result.product, result.purchaseToken)
              }
            }
          },
          onError = { error ->
            Log.error(error)
            val extraInfo = mapOf(
                "Exception message" to error.message,
                "Exception class name" to error.javaClass.name,
                "Product id" to product.identifier
            )
            RichieErrorReporting.sendErrorReport("Starting purchase failed", "Extra info", extraInfo)
          }
      )
}

private fun PurchaseManager.fetchAllPurchasesSingle(): Single<InAppPurchaseDescriptions> {
  // Adapts the callback API into a Single, so fetchFailed becomes an error and callers see one
  // failure path.
  return Single.create { emitter ->
    fetchAllPurchases(object : FetchAllPurchasesResult {
      override fun fetchedSuccessfully(descriptions: InAppPurchaseDescriptions) {
        emitter.onSuccess(descriptions)
      }

      override fun fetchFailed() {
        emitter.onError(Exception("Could not get purchases"))
      }
    })
  }
}

/**
 * Returns SubscriptionUpdate only when the product is a subscription in a configured group and the
 * user owns a different product of that group.
 */
private fun subscriptionUpgradeResult(product: InAppBillingProduct, userProfile: UserProfile, inAppPurchaseDescriptions: InAppPurchaseDescriptions): PurchaseCheckResult {
  // Not a subscription or no existing subscriptions, normal purchase is OK
  if (!product.isSubscription() || inAppPurchaseDescriptions.subscriptions.isEmpty()) {
    return Purchase(product)
  }

  // Find the subscription group containing the product
  val subscriptionGroup = userProfile.appConfig?.paywallConfiguration?.iapProducts?.subscriptionGroups?.first { subscriptionGroup ->
    subscriptionGroup.productIds.contains(product.identifier)
  }
  // Without a paywall configuration or subscription groups, fall back to a normal purchase.
  if (subscriptionGroup == null) {
    return Purchase(product)
  }

  // Check if user has subscription in selected subscription Group
  val existingPurchasedSubscription = inAppPurchaseDescriptions.subscriptions.firstOrNull { purchase ->
    subscriptionGroup.productIds.firstOrNull { id ->
      purchase.productId == id
    } != null
  }

  // Same product already owned or nothing owned in the group -> normal purchase, otherwise update the existing subscription
  return when (existingPurchasedSubscription?.productId) {
    // Owning this exact product needs no upgrade or downgrade.
    product.identifier -> Purchase(product)
    null -> Purchase(product)
    else -> SubscriptionUpdate(product, existingPurchasedSubscription.purchaseToken)
  }
}
