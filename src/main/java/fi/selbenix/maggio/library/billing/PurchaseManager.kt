package fi.selbenix.maggio.library.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PurchasesUpdatedListener
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * Buys and restores the configured products through Google Play Billing for one activity, and
 * reports every step to [events]. On construction it connects to the store and asks for the
 * details of the single and bundle products and of the subscriptions.
 */
class PurchaseManager(
    private val activity: Activity,
    singleProductIdentifier: String?,
    bundleProductIdentifier: String?,
    subscriptionProductIdentifiers: Array<String>?,
    private val events: Events,
) {
    /** What happens to products, purchases and restores, in the order the store reports it. */
    interface Events {
        fun onSingleProductsUpdating()
        fun onSingleProductsReceived(singleProducts: List<InAppBillingProduct>)
        fun onSingleProductsFailed()
        fun onSubscriptionProductsUpdating()
        fun onSubscriptionProducts(subscriptionProducts: List<InAppBillingProduct>)
        fun onSubscriptionProductsFailed()
        fun onStartPurchase(product: InAppBillingProduct)
        fun onStartPurchaseFailed()
        fun onPurchaseStarted()
        fun onPurchaseCompleted(iapProducts: InAppPurchaseDescriptions)
        fun onPurchaseFailed()
        fun onPurchaseCanceled()
        fun onRestoreStarted()
        fun onRestoreCompleted(iapProducts: InAppPurchaseDescriptions)
        fun onRestoreFailed()
    }

    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, _ ->
        when (result.responseCode) {
            // The store's list holds only this purchase; all purchases go on to entitlements.
            BillingResponseCode.OK -> fetchAllPurchases(object : FetchAllPurchasesResult {
                override fun fetchedSuccessfully(descriptions: InAppPurchaseDescriptions) = events.onPurchaseCompleted(descriptions)
                override fun fetchFailed() = events.onPurchaseFailed()
            })
            BillingResponseCode.USER_CANCELED -> events.onPurchaseCanceled()
            else -> events.onPurchaseFailed()
        }
    }

    private val connector = BillingServiceConnector(activity, purchasesUpdatedListener)

    init {
        events.onSingleProductsUpdating()
        connector.updateProductDetails(
            BillingServiceConnector.TYPE_INAPP,
            arrayListOf(*listOfNotNull(singleProductIdentifier, bundleProductIdentifier).toTypedArray()),
            object : ProductDetailsUpdate.UpdateProductsResult {
                override fun productsUpdated(list: List<InAppBillingProduct>) = events.onSingleProductsReceived(list)
                override fun productUpdateFailed() = events.onSingleProductsFailed()
            },
        )
        events.onSubscriptionProductsUpdating()
        connector.updateProductDetails(
            BillingServiceConnector.TYPE_SUBS,
            arrayListOf(*(subscriptionProductIdentifiers ?: emptyArray())),
            object : ProductDetailsUpdate.UpdateProductsResult {
                override fun productsUpdated(list: List<InAppBillingProduct>) = events.onSubscriptionProducts(list)
                override fun productUpdateFailed() = events.onSubscriptionProductsFailed()
            },
        )
    }

    fun fetchAllPurchases(result: FetchAllPurchasesResult) {
        connector.fetchAllPurchases(result)
    }

    /** Opens the store's purchase flow for the product; its outcome arrives through [events]. */
    fun purchase(product: InAppBillingProduct) {
        events.onStartPurchase(product)
        connector.startPurchase(activity, product).subscribeBy { launched ->
            if (launched) events.onPurchaseStarted() else events.onStartPurchaseFailed()
        }
    }

    /** Replaces the subscription bought with [oldPurchaseToken] by [product]. */
    fun updateSubscription(product: InAppBillingProduct, oldPurchaseToken: String) {
        events.onStartPurchase(product)
        connector.startSubscriptionUpdate(activity, product, oldPurchaseToken).subscribeBy { launched ->
            if (launched) events.onPurchaseStarted() else events.onStartPurchaseFailed()
        }
    }

    /** Reads the user's purchases from the store again and hands them on as restored. */
    fun restorePurchases() {
        events.onRestoreStarted()
        fetchAllPurchases(object : FetchAllPurchasesResult {
            override fun fetchedSuccessfully(descriptions: InAppPurchaseDescriptions) = events.onRestoreCompleted(descriptions)
            override fun fetchFailed() = events.onRestoreFailed()
        })
    }

    fun dispose() {
        connector.dispose()
    }
}
