/*
 * Wraps a Play Billing client that is created and connected at construction. A SingleSubject marks
 * when setup has finished, and every billing operation waits on it. fetchAllPurchases and
 * updateProductDetails subscribe and then run their work. startPurchase and
 * startSubscriptionUpdate map the connection signal to the launch result as a Single<Boolean>.
 * After dispose the client is null, so each operation logs a warning and returns early, and the
 * two purchase methods yield false.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class BillingServiceConnector(context: Context, purchasesUpdatedListener: PurchasesUpdatedListener) {
    companion object {
        const val TYPE_SUBS = BillingClient.SkuType.SUBS
        const val TYPE_INAPP = BillingClient.SkuType.INAPP
    }

    /**
     * Succeeds when billing setup finishes, and operations wait on it before touching the client.
     */
    private var serviceConnectionInitialized: SingleSubject<Unit>? = null
    private var billingClient: com.android.billingclient.api.BillingClient? = null

    init {
        val initialized = SingleSubject.create<Unit>()

        val billingClient: BillingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            // The response code in result is not checked, so any finished setup releases the
            // waiting operations.
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.debug("")
                initialized.onSuccess(Unit)
            }

            // A disconnect is only logged: no reconnect is attempted and the subject is not reset.
            override fun onBillingServiceDisconnected() {
                Log.debug("")
            }
        })

        this.billingClient = billingClient
        this.serviceConnectionInitialized = initialized
    }

    /**
     * Ending the connection and nulling the client makes every later call take its early-return
     * branch.
     */
    fun dispose() {
        billingClient?.endConnection()
        billingClient = null
    }

    fun fetchAllPurchases(result: FetchAllPurchasesResult) {
        val billingClient = billingClient ?: run {
            Log.warn("Billing service not active.")
            return
        }

        // The fetch runs only after setup finishes, and it is never issued if setup never
        // finishes.
        serviceConnectionInitialized?.subscribeBy {
            fetchAllPurchases(billingClient, result)
        }
    }

    fun updateProductDetails(tag: String, productIds: ArrayList<String>, result: ProductDetailsUpdate.UpdateProductsResult) {
        val billingClient = billingClient ?: run {
            Log.warn("Billing service not active.")
            return
        }

        serviceConnectionInitialized?.subscribeBy {
            ProductDetailsUpdate.updateProductDetails(billingClient, tag, productIds, result)
        }
    }

    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> {
        val billingClient = billingClient ?: run {
            Log.warn("Billing service not active.")
            return fi.selbenix.rxjava.Single.just(false)
        }

        // The launch result from StartPurchase becomes the Single's value once connected, and the
        // elvis branch yields false when no subject exists.
        return serviceConnectionInitialized?.map {
            StartPurchase.startPurchase(billingClient, activity, product)
        } ?: run {
            fi.selbenix.rxjava.Single.just(false)
        }
    }

    /**
     * Uses the same gating as startPurchase, passing the old purchase token so the new product
     * replaces an existing subscription.
     */
    fun startSubscriptionUpdate(activity: Activity, product: InAppBillingProduct, oldPurchaseToken: String): Single<Boolean> {
        val billingClient = billingClient ?: run {
            Log.warn("Billing service not active.")
            return fi.selbenix.rxjava.Single.just(false)
        }

        return serviceConnectionInitialized?.map {
            StartPurchase.startSubscriptionUpdate(billingClient, activity, product, oldPurchaseToken)
        } ?: run {
            fi.selbenix.rxjava.Single.just(false)
        }
    }
}
