/*
 * Shows an HTML paywall or meter overlay as a full-size transparent web view inside an article's
 * view group, driven by the state of a paywall view model. adjustViewsForPaywall either removes
 * the overlay or reuses or creates the web view. It then records the view model and article for it
 * in viewModels, wires its listener and JavaScript bridge, reads the HTML file on the file
 * executor and loads it on the UI executor. Once the page reports it has loaded, its context is
 * filled with products, free stories left and access information. Page link callbacks and
 * JavaScript purchase starts are passed out through Listener, while purchase errors refresh the
 * context of every tracked overlay.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.interfaces.MraidAppEvent
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Single

internal class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {

    /**
     * Keeps track of the view model and article shown in each MraidWebViewWrapper
     */
    private val viewModels = mutableMapOf<MraidWebViewWrapper, Pair<ViewModel, NewsArticleFeedArticle>?>()

    /**
     * Forwards MRAID events from the page, tagged with the article's publisherId.
     */
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    /**
     * File reads run on fsExecutor and web view calls are posted back to uiExecutor.
     */
    private var fsExecutor = ExecutorPool.INSTANCE.fsExecutor
    private var uiExecutor = ExecutorPool.INSTANCE.uiExecutor

    /**
     * The entry point: only the two overlay states keep a web view, and every other state removes
     * any existing overlay from the view group.
     */
    fun adjustViewsForPaywall(
        viewModel: ViewModel,
        view: ViewGroup,
        feedArticle: NewsArticleFeedArticle
    ) {
        when (viewModel.state) {
            ViewModel.State.PAYWALL -> removeOverlay(view)
            ViewModel.State.PAYWALL_OVERLAY -> setOverlayWithFile(viewModel.paywallOverlayFile, feedArticle, viewModel, view)
            ViewModel.State.METER_OVERLAY -> setOverlayWithFile(viewModel.meterOverlayFile, feedArticle, viewModel, view)
            ViewModel.State.METER_STRIP -> removeOverlay(view)
            ViewModel.State.NONE -> removeOverlay(view)
        }
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private fun addPaywallWebView(view: ViewGroup): MraidWebViewWrapper {
        // The web view fills the parent and is transparent, so the article content stays visible
        // behind the HTML.
        val mraidWebViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val paywallWebView = mraidWebViewWrapper.webView
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        paywallWebView.layoutParams = layoutParams
        paywallWebView.setBackgroundColor(Color.TRANSPARENT)
        // The wrapper is stored as the view's tag, which is how existingOverlay finds it again
        // later.
        paywallWebView.tag = mraidWebViewWrapper
        paywallWebView.id = R.id.m_paywall_overlay_web_view
        view.addView(paywallWebView)
        return mraidWebViewWrapper
    }

    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, wrapper: MraidWebViewWrapper) {
        // Exposes this class to page scripts under the given name, so that StartPurchase events
        // reach onEvent.
        wrapper.webView.addJavascriptInterface(PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI")
        // The listener is replaced on every call, so its closures always capture the latest
        // viewModel and wrapper.
        wrapper.listener = object: MraidWebViewWrapper.Listener {
            override fun contentInterceptedByClient(url: String): Boolean {
                // Commands not handled here, such as CloseView, ResetMeter or Unknown, fall
                // through and are ignored.
                when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> handlePaywallPermissionClick(wrapper)
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> listener.onPaywallMeterSignIn(callback.params)
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> listener.onPaywallMeterSubscribe(callback.params)
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> listener.onPaywallMeterRegister(callback.params)
                    else -> {}
                }
                // Every intercepted URL is reported as handled, whatever the callback type.
                return true
            }

            override fun onWebViewLoaded(isMraid: Boolean) {
                // Products fall back to an empty list when the async provider is not available.
                val purchaseInfoProvider = getPurchaseInfoProvider()
                val products = purchaseInfoProvider?.allProducts ?: emptyList()
                updateHtmlContext(viewModel, wrapper, products)
            }

            override fun onEventReceived(event: String?, payload: String?) {
                // Events from a wrapper that has no entry in viewModels are dropped.
                val viewModelPair = viewModels[wrapper] ?: return
                webViewHttpEventProcessor.processEvent(event, payload, viewModelPair.second.publisherId)
            }

            override fun onConsoleMessage(s: String?) {}
            // Resource requests go through the shared URL interceptor; it can return null.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                Provider.static.urlInterceptor.interceptRequest(request)
            override fun skipOverrideUrlLoading(view: View, url: String): Boolean = false
            override fun onLinkClicked(url: String?) {}
            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}

            override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                return false
            }

            override fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback) {}

            override fun onHideCustomView(view: WebView) { }

            override fun onProgressChanged(view: WebView, newProgress: Int) { }

            override fun onPageCommitVisible(view: WebView, url: String) {}

            // Only the OpenSignIn app event is acted on, and it is forwarded with no parameters.
            override fun onMraidAppEvent(appEvent: MraidAppEvent) {
                when (appEvent) {
                    is MraidAppEvent.OpenSignIn -> listener.onPaywallMeterSignIn(emptyMap())
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns the first child whose tag is a wrapper, or null if none is found; this keeps at most
     * one tracked overlay per view group in normal use.
     */
    private fun existingOverlay(view: ViewGroup): MraidWebViewWrapper? {
        for (i in 0 until view.childCount) {
            val tag = view.getChildAt(i).tag
            if (tag is MraidWebViewWrapper) {
                return tag
            }
        }
        return null
    }
    private fun getLoginStateProvider() = Provider.async?.loginStateProvider

    private fun getPurchaseInfoProvider(): PurchaseInfoProvider? {
        return Provider.async?.purchaseInfoProvider
    }

    /**
     * Metered access is requested for the article recorded for this wrapper; nothing happens if
     * the wrapper is untracked.
     */
    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        val viewModelPair = viewModels[wrapper] ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(viewModelPair.second)
    }

    /**
     * The order matters: the view is detached and the map entry is dropped before the wrapper is
     * disposed, so later events or purchase errors no longer target it.
     */
    private fun removeOverlay(view: ViewGroup) {
        val wrapper = existingOverlay(view)
        if (wrapper != null) {
            view.removeView(wrapper.webView)

            viewModels.remove(wrapper)
            wrapper.dispose()
        }
    }

    /**
     * A null file means there is nothing to show, so the current overlay, if any, is left
     * unchanged.
     */
    private fun setOverlayWithFile(file: AssetPackHtmlFile?, article: NewsArticleFeedArticle, viewModel: ViewModel, view: ViewGroup) {
        file ?: return

        val wrapper = existingOverlay(view) ?: addPaywallWebView(view)

        // The page is reloaded only when the article uuid or the view model differs, compared with
        // equals. For example, calling again with the same article and an equal view model does
        // nothing, while a new uuid triggers a reload.
        val existingViewModel = viewModels[wrapper]?.first
        val existingArticle = viewModels[wrapper]?.second
        if (article.uuid() != existingArticle?.uuid() || existingViewModel != viewModel) {
            // The pair is recorded before the asynchronous load, so events arriving during loading
            // resolve to the new article.
            viewModels[wrapper] = Pair(viewModel, article)

            configureWrapperForArticle(viewModel, wrapper)

            // Relative references in the HTML resolve against the publisher's article-assets URL.
            val baseUrl = newsArticleHttpUrlFactory.articleAssets(article.publisherId)
            fsExecutor.execute {
                // If the asset pack cannot supply the file, nothing is loaded and the web view
                // keeps its previous page.
                val fullPath = assetPackHtmlProvider.file(file) ?: run {
                    return@execute
                }

                // A failed read still loads a page, just with empty content.
                val htmlString = Helpers.loadStringFromDisk(fullPath) ?: ""

                // WebView calls must happen on the UI thread, so loading is posted back there
                // after the disk read.
                uiExecutor.execute {
                    wrapper.webView.loadDataWithBaseURL(
                        baseUrl,
                        htmlString,
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        ""
                    )
                }
            }
        }
    }

    /**
     * Each call subscribes to accessInformation; the context is pushed only once that Single
     * emits.
     */
    private fun updateHtmlContext(viewModel: ViewModel, wrapper: MraidWebViewWrapper, products: Collection<SimpleIapProduct>) {
        accessInformation.subscribeBy {
            PaywallHtmlContext.updateContext(
                wrapper,
                viewModel.freeStoriesLeft,
                products,
                it,
                getLoginStateProvider(),
                false,
                iapContext,
            )
        }
    }

    // ------------------------------------------------------------------------
    // PaywallJavascriptInterface.Listener
    // ------------------------------------------------------------------------

    override fun onEvent(event: PaywallJavascriptInterface.Event) {
        // StartPurchase is the only event type and is passed straight to the listener.
        when (event) {
            is PaywallJavascriptInterface.Event.StartPurchase -> listener.onPaywallOverlayStartPurchase(event.productIdentifier)
        }
    }

    // ------------------------------------------------------------------------
    // PurchaseErrorListener
    // ------------------------------------------------------------------------

    override fun onPurchaseError(productId: String) {
        // Every tracked overlay gets a refreshed context, each using its own view model.
        for ((wrapper, viewPair) in viewModels) {
            // Null entries in the map are skipped.
            if (viewPair == null) continue
            val viewModel = viewPair.first

            val purchaseInfoProvider = getPurchaseInfoProvider()
            val products = purchaseInfoProvider?.allProducts ?: emptyList()

            // The failed product is copied with state PURCHASE_ERROR and the others pass through
            // unchanged. For example, products A and B with productId B give A plus an error-state
            // copy of B, in the same order.
            val modifiedProducts = mutableListOf<SimpleIapProduct>()
            for (product in products) {
                if (product.id == productId) {
                    modifiedProducts.add(
                        product.copy(
                            state = SimpleIapProduct.State.PURCHASE_ERROR
                        )
                    )
                } else {
                    modifiedProducts.add(product)
                }
            }
            updateHtmlContext(viewModel, wrapper, modifiedProducts)
        }
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------

    internal interface Listener {
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
    }
}
