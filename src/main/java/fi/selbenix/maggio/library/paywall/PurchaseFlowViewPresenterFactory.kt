/*
 * Builds a PurchaseFlowViewPresenter for one HTML asset screen. Every presenter it creates shares
 * the paywall, IAP context, access information and purchase manager given to the factory. A
 * containerView passed per call overrides the factory's own. Each presenter gets a new
 * PurchaseFlowInteractor as its listener, and onClose is handed to that interactor.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single

import kotlinx.coroutines.CoroutineScope

class PurchaseFlowViewPresenterFactory(
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?
) {

    fun presenterFromAsset(
        asset: String,
        extra: String? = null,
        scope: CoroutineScope,
        containerView: ViewGroup? = null,
        configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
        webViewMediaUploadHelper: WebViewMediaUploadHelper? = null,
        onClose: (() -> Unit)? = null,
    ): PurchaseFlowViewPresenter {
        // The asset name plus the optional extra identify the screen that htmlProvider serves.
        val screen = AssetPackHtmlFile.File(asset, extra)
        val presenter = PurchaseFlowViewPresenter(
            htmlProvider = htmlProvider,
            screen = screen,
            containerView = containerView ?: this.containerView,
            paywall = paywall,
            iapContext = iapContext,
            accessInformation = accessInformation,
            scope = scope,
            configuration = configuration,
            webViewMediaUploadHelper = webViewMediaUploadHelper
        )
        // Set after construction because the interactor needs a reference to the presenter it
        // drives.
        presenter.listener = PurchaseFlowInteractor(
            presenter, purchaseManager, iapContext, onClose
        )
        return presenter
    }
}
