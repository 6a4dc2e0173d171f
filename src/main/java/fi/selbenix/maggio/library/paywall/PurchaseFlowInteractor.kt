package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

/**
 * Carries out what a purchase flow page asks for: purchases and restores through
 * [purchaseManager], sign-in through the navigation coordinator, and closing the page, after which
 * [onClose] runs.
 */
class PurchaseFlowInteractor(
    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val onClose: (() -> Unit)? = null,
) : PurchaseFlowViewPresenter.Listener {

    override fun onCloseButtonClicked() {
        close()
    }

    override fun onCloseViewRequest() {
        close()
    }

    override fun onRestorePurchases() {
        purchaseFlowViewPresenter.onRestorePurchases()
        purchaseManager?.restorePurchases()
    }

    /**
     * A product the IAP context does not know (no product details from the store) starts nothing.
     */
    override fun onStartPurchase(productId: String) {
        val product = paywallIapContext?.productForIdentifier(productId) ?: return
        paywallIapContext.purchaseErrorListener = purchaseFlowViewPresenter
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
    }

    override fun onOpenSignIn() {
        Provider.navigationCoordinator.value?.showModalSignInView(emptyMap())
    }

    override fun onResetMeterClicked() {
        Provider.async?.paywall?.debug_resetMeter()
        purchaseFlowViewPresenter.updateContext()
    }

    private fun close() {
        purchaseFlowViewPresenter.dispose(true)
        onClose?.invoke()
    }
}
