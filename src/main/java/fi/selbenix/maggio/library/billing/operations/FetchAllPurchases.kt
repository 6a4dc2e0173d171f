/*
 * Loads the user's one-time and subscription purchases from the Play Billing client and hands the
 * combined result to a callback on the UI executor. Each product type goes through fetchPurchases,
 * which queries purchases and keeps the acknowledged, non-pending ones. If any are unacknowledged,
 * it acknowledges them and queries once more through acknowledgePurchasesAndReFetch. The two
 * queries are zipped, so a failure in either makes the whole fetch fail.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.BiFunction
import fi.selbenix.rxjava.schedulers.Schedulers

fun fetchAllPurchases(client: BillingClient, fetchAllPurchasesResult: FetchAllPurchasesResult) {
    val gson = Gson()
    val fetchInApps = fetchPurchases(client, BillingClient.SkuType.INAPP, gson)
    val fetchSubscriptions = fetchPurchases(client, BillingClient.SkuType.SUBS, gson)
    // The in-app list is passed first and the subscription list second to the
    // InAppPurchaseDescriptions constructor, and both results are delivered on the UI executor.
    Single
        .zip(fetchInApps, fetchSubscriptions, BiFunction(::InAppPurchaseDescriptions))
        .observeOn(Schedulers.from(ExecutorPool.INSTANCE.uiExecutor))
        .subscribeBy(
            onError = { fetchAllPurchasesResult.fetchFailed() },
            onSuccess = fetchAllPurchasesResult::fetchedSuccessfully
        )
}

/**
 * Emits the purchases of one product type. shouldTryToAcknowledge limits acknowledgement to one
 * round: the re-fetch passes false, so purchases that are still unacknowledged then end in an
 * error instead of looping.
 */
private fun fetchPurchases(
    client: BillingClient,
    productType: String?,
    gson: Gson,
    shouldTryToAcknowledge: Boolean = true
): Single<List<InAppBillingPurchase>> {
    return Single.create { emitter ->
        require(productType != null) { "Product type must be set" }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { billingResult, purchases ->
            if (billingResult.responseCode != BillingResponseCode.OK) {
                onErrorIfNotDisposed(emitter, Exception("Could not get purchases for type: $productType"))
                return@queryPurchasesAsync
            }
            val processedPurchases = mutableListOf<InAppBillingPurchase>()
            val toAcknowledge = mutableListOf<Purchase>()
            // Unacknowledged purchases are held back from the result whatever their state, and
            // acknowledged PENDING purchases are dropped.
            purchases.forEach { purchase ->
                val processedPurchase = gson.fromJson(purchase.originalJson, InAppBillingPurchase::class.java)
                if (!purchase.isAcknowledged) {
                    toAcknowledge.add(purchase)
                } else if (processedPurchase.purchaseState != Purchase.PurchaseState.PENDING) {
                    processedPurchases.add(processedPurchase)
                }
            }
            // For example, with three purchases of which one is unacknowledged, the first pass
            // acknowledges that one and discards its partial list. The re-fetch then returns all
            // three if they are now acknowledged and not pending.
            if (toAcknowledge.isEmpty()) {
                // Nothing left to acknowledge => Success
                onSuccessIfNotDisposed(emitter, processedPurchases)
                return@queryPurchasesAsync
            } else if (shouldTryToAcknowledge) {
                // Try to acknowledge purchases and run this again
                acknowledgePurchasesAndReFetch(client, productType, gson, toAcknowledge)
                    .subscribeBy(
                        onError = { onErrorIfNotDisposed(emitter, it) },
                        onSuccess = { onSuccessIfNotDisposed(emitter, it) }
                    )
            } else {
                // Purchases still unacknowledged after a retry => Error
                onErrorIfNotDisposed(emitter, Exception("acknowledging purchases failed"))
            }
        }
    }
}

/**
 * Acknowledges the given purchases, then queries the same type again with acknowledgement
 * disabled, so the result comes from a fresh query.
 */
private fun acknowledgePurchasesAndReFetch(
    client: BillingClient,
    productType: String?,
    gson: Gson,
    toAcknowledge: List<Purchase>
): Single<List<InAppBillingPurchase>> =
    AcknowledgePurchasesKt.acknowledgePurchases(client, toAcknowledge)
        .flatMap { fetchPurchases(client, productType, gson, shouldTryToAcknowledge = false) }
