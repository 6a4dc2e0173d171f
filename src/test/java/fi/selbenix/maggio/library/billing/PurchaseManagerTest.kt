package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.os.Looper
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** With no store to reach, the real billing client leaves the user with nothing bought: restoring fails, no product is offered. */
@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {
    @Test
    fun restoreWithoutAStoreFails() {
        val calls = mutableListOf<String>()
        val events = object : PurchaseManager.Events {
            override fun onSingleProductsUpdating() {}
            override fun onSingleProductsReceived(singleProducts: List<InAppBillingProduct>) { calls += "singles ${singleProducts.size}" }
            override fun onSingleProductsFailed() { calls += "singles failed" }
            override fun onSubscriptionProductsUpdating() {}
            override fun onSubscriptionProducts(subscriptionProducts: List<InAppBillingProduct>) { calls += "subscriptions ${subscriptionProducts.size}" }
            override fun onSubscriptionProductsFailed() { calls += "subscriptions failed" }
            override fun onStartPurchase(product: InAppBillingProduct) { calls += "start" }
            override fun onStartPurchaseFailed() {}
            override fun onPurchaseStarted() {}
            override fun onPurchaseCompleted(iapProducts: InAppPurchaseDescriptions) { calls += "purchased" }
            override fun onPurchaseFailed() {}
            override fun onPurchaseCanceled() {}
            override fun onRestoreStarted() { calls += "restore started" }
            override fun onRestoreCompleted(iapProducts: InAppPurchaseDescriptions) { calls += "restored" }
            override fun onRestoreFailed() { calls += "restore failed" }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PurchaseManagerFactory(subscriptionProductIdentifiers = arrayOf("monthly")).create(activity, events)!!
        manager.restorePurchases()

        val deadline = System.currentTimeMillis() + 10_000
        while (calls.size < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        manager.dispose()
        assertTrue(calls.toString(), calls.contains("restore failed"))
        assertTrue(calls.toString(), calls.contains("subscriptions failed"))
        assertEquals(calls.toString(), 0, calls.count { it == "restored" || it == "purchased" })
    }
}
