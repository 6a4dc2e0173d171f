/*
 * Receives purchase, product-list and restore events from the purchase manager and turns them into
 * analytics events, entitlement refreshes and callbacks for the paywall. A purchase is tracked
 * through productBeingPurchased: onStartPurchase sets it, and the success, failure and cancel
 * paths each report on it and then clear it. One-off and subscription product lists are held
 * separately and looked up by identifier, so callers can read prices once both lists have arrived.
 * Completed purchases and restores first store the products in the user-profile gateway and wait
 * for entitlements to reload before the follow-up work runs.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * restoreIsTriggeredByUser is asked at each restore event and gates only the restore analytics;
 * onRestoreSubscriptionCallback receives the restored products and false on completion, or null
 * and true on failure.
 */
class PaywallIapContext(
    private val restoreIsTriggeredByUser: () -> Boolean,
    private val onRestoreSubscriptionCallback: ((InAppPurchaseDescriptions?, Boolean) -> Unit)? = null,
) : PurchaseManager.Events {
    interface PurchaseErrorListener {
        fun onPurchaseError(productIdentifier: String)
    }
    /**
     * Non-null only between onStartPurchase and the next success, failure or cancel handling for
     * that purchase.
     */
    private var productBeingPurchased: InAppBillingProduct? = null
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: List<InAppBillingProduct>? = null
    var onUpdateIapProductsCallback: (() -> Unit)? = null
    var purchaseErrorListener: PurchaseErrorListener? = null
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
    /**
     * Null unless the shared gateway reports itself configured, in which case purchased products
     * are not written to it.
     */
    private val userProfilePurchasedProductsGateway: UserProfilePurchasedProductsGateway? = UserProfilePurchasedProductsGateway.INSTANCE.takeIf { it.isConfigured() }
    private var currentProducts: InAppPurchaseDescriptions? = null

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val ev = createIapProductEvent("IAP Purchase Began", product)
        LibraryAnalytics.write(ev)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val ev = createIapProductEvent("Purchase Cancelled", product)
        LibraryAnalytics.write(ev)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val ev = createIapProductEvent("Purchase Failed", product)
        LibraryAnalytics.write(ev)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val ev = createIapProductEvent("Purchase Successful", product)
        LibraryAnalytics.write(ev)
    }

    /**
     * Fires only after both lists have arrived at least once; from then on every update to either
     * list fires it again.
     */
    private fun checkProductsUpdated() {
        if (singleProducts != null && subscriptionProducts != null) {
            onUpdateIapProductsCallback?.invoke()
        }
    }

    private fun createIapProductEvent(
        identifier: String,
        product: InAppBillingProduct,
    ): Event =
        Event.create(identifier)
            .withAttribute("PriceGross", product.priceForAnalytics)
            .withAttribute("PurchaseType", product.typeForAnalytics)
            .withAttribute("Currency", product.priceCurrencyCode)

    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.async?.entitlementsProvider

    /**
     * Cancel and failure both report the identifier to the error listener before writing
     * analytics, and a missing pending product is only logged.
     */
    private fun purchaseCanceled() {
        val productBeingPurchased = productBeingPurchased

        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)
        analyticsPurchaseCanceled(productBeingPurchased)

        this.productBeingPurchased = null
    }

    private fun purchaseFailed() {
        val productBeingPurchased = productBeingPurchased

        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)
        analyticsPurchaseFailed(productBeingPurchased)

        this.productBeingPurchased = null
    }

    private fun purchaseSucceeded() {
        val productBeingPurchased = productBeingPurchased

        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")
            return
        }

        analyticsPurchaseSucceeded(productBeingPurchased)

        this.productBeingPurchased = null
    }

    /**
     * Stores the purchases in the gateway, asks the entitlements provider to reload, and runs
     * block from the reload's subscription. When there is no provider, or it returns no reload,
     * block runs at once instead.
     */
    private fun updateEntitlementsWithPurchases(
        iapProducts: InAppPurchaseDescriptions,
        block: () -> Unit,
    ) {
        userProfilePurchasedProductsGateway?.purchasedProducts = iapProducts
        val entitlementsReloadedCallback = entitlementsProvider?.refreshEntitlementsIgnoringExpiryWithCallback()
        val subscription =
            entitlementsReloadedCallback?.subscribeBy {
                block()
            }
        if (subscription == null) {
            block()
        }
    }

    override fun onPurchaseStarted() {
    }

    override fun onPurchaseCompleted(iapProducts: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(iapProducts) {
            // Skips completions with no purchase started here, which would otherwise reach
            // purchaseSucceeded and log an error.
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    override fun onSingleProductsUpdating() {
    }

    override fun onSingleProductsReceived(singleProducts: List<InAppBillingProduct>) {
        this.singleProducts = singleProducts

        checkProductsUpdated()
    }

    override fun onSingleProductsFailed() {
    }

    override fun onSubscriptionProductsUpdating() {
    }

    override fun onSubscriptionProducts(subscriptionProducts: List<InAppBillingProduct>) {
        this.subscriptionProducts = subscriptionProducts

        checkProductsUpdated()
    }

    override fun onSubscriptionProductsFailed() {
    }

    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        // If both lists hold the identifier, the one-off product wins; for example, a price looked
        // up for an id present in both lists comes from singleProducts.
        val singleProduct = singleProducts?.firstOrNull { it.identifier == identifier }
        val subscriptionProduct = subscriptionProducts?.firstOrNull { it.identifier == identifier }
        return singleProduct ?: subscriptionProduct
    }

    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product

        analyticsPurchaseBegan(product)
    }

    /**
     * A purchase that fails to start is handled like a failed purchase, so the listener and the
     * Purchase Failed event still see the product when onStartPurchase already set it; otherwise
     * only an error is logged.
     */
    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    override fun onRestoreStarted() {
        // Snapshots the products known before the restore; onRestoreCompleted replaces it with the
        // restored set.
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    override fun onRestoreCompleted(iapProducts: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(iapProducts) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }

            // The false flag marks success here, in contrast with the true passed by
            // onRestoreFailed.
            onRestoreSubscriptionCallback?.invoke(iapProducts, false)

            // Only a non-empty subscription list counts as an active subscription for this
            // callback.
            if (iapProducts.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }

            currentProducts = iapProducts
        }
    }

    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }

        onRestoreSubscriptionCallback?.invoke(null, true)
    }
}
