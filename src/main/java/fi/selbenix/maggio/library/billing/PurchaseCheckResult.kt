package fi.selbenix.maggio.library.billing

/**
 * Result from checking if purchase should be started normally or does subscription upgrade/downgrade need to be done first
 */
internal sealed class PurchaseCheckResult {
  /**
   * Start normal purchase
   */
  internal class Purchase(
      val product: InAppBillingProduct
  ) : PurchaseCheckResult()

  /**
   * Before starting purchase, subscription needs to be upgraded or downgraded
   */
  internal class SubscriptionUpdate(
      val product: InAppBillingProduct,
      val purchaseToken: String
  ) : PurchaseCheckResult()
}
