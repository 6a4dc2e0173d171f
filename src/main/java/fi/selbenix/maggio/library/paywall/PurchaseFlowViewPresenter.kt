/*
 * Keeps at most one page at a time in the container and drives it in a fixed order: presentView
 * stores the injection context under a fresh key, creates the web view and loads the asset URL,
 * and when the wrapper reports the page loaded, onPageLoaded pushes the context and then evaluates
 * the MRAID injection script for that key. Page requests arrive by two routes, the JavaScript
 * interface object and intercepted callback URLs with MRAID events, and most of them end in
 * Listener calls. The wrapper field is the shared state: asynchronous results check it, or the
 * key, before touching the page. Only dispose removes the key from
 * InjectionContextProvider.contexts and gives up the purchase error listener.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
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
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.editions.Edition
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.InjectionContextProviderKt
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Shows a purchase flow page of the asset pack (paywall, sign-in, registration, welcome and other
 * asset pages) in a web view over [containerView], gives the page its context (meter, products,
 * news access, user, push state) and turns the page's callbacks into [listener] calls.
 *
 * The page is loaded from the app's local asset URL, under an injection context key that the
 * page's mraid.js request names, so that the page gets the [InjectionContext] it was presented
 * with. [initialContext] (a purchase flow type, or empty) is given to the page as the URL
 * fragment, unless the screen names its own.
 */
class PurchaseFlowViewPresenter(
    private val htmlProvider: AssetPackHtmlProvider,
    private val screen: AssetPackHtmlFile,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val scope: CoroutineScope,
    val initialContext: String = "",
    private val configuration: Configuration = Configuration(),
    private val webViewMediaUploadHelper: WebViewMediaUploadHelper? = null,
) : PaywallIapContext.PurchaseErrorListener {

    /**
     * [fullScreen]: the page covers the container with an opaque background instead of being a
     * transparent overlay. [debuggable]: the page can be inspected with the web view debugger.
     */
    data class Configuration(
        val fullScreen: Boolean = false,
        val debuggable: Boolean = false,
    )

    /**
     * Values given to the page in richie.injectedClientContext.
     */
    sealed interface InjectionContext {
        /**
         * Typed Any so that the edition variant can nest a map; both implementations here give
         * non-null maps.
         */
        val context: Map<String, Any>?
    }

    /**
     * The string map is handed to the page as it stands.
     */
    data class InjectionContextDefault(override val context: Map<String, String>) : InjectionContext

    /**
     * The edition the flow was opened for, with the other values.
     */
    data class InjectionContextEdition(
        val edition: Edition?,
        val values: Map<String, String?> = emptyMap(),
    ) : InjectionContext {
        // Values without a value are left out.
        override val context: Map<String, Any>
            get() = values.filterValues { it != null }.mapValues { it.value!! } + (edition?.let {

                // The edition entry is added after the values, so it replaces a value also keyed
                // "edition". Example: values a="1", b=null with an edition give a="1" and
                // edition={id, title, product_tag}.
                mapOf(
                    "edition" to mapOf(
                        "id" to it.id.toString(),
                        "title" to it.title,
                        "product_tag" to it.productTag,
                    ),
                )
            } ?: emptyMap())
    }

    /**
     * The presenter only forwards these requests and does not close anything itself, so the
     * listener must call dispose to take the page away.
     */
    interface Listener {
        /** The page's close button ("return to front page"). */
        fun onCloseButtonClicked()

        /** The page asks to close itself ("skip screen", MRAID close). */
        fun onCloseViewRequest()

        /**
         * PurchaseFlowInteractor answers by calling onRestorePurchases here and then starting the
         * restore.
         */
        fun onRestorePurchases()

        /**
         * By the time this is called from a page event, the presenter has already registered
         * itself as the purchase error listener.
         */
        fun onStartPurchase(productId: String)

        /**
         * Reached both from a sign-in callback URL and from the MRAID OpenSignIn event.
         */
        fun onOpenSignIn()

        /**
         * PurchaseFlowInteractor answers by resetting the meter and calling updateContext.
         */
        fun onResetMeterClicked()
    }

    /**
     * The presenter never sets this; with no listener, every close, purchase and sign-in request
     * from the page is dropped.
     */
    var listener: Listener? = null

    /**
     * These come from Provider.static once, when the presenter is built.
     */
    private val userProfile = Provider.static.userProfile
    private val notificationsManager = Provider.static.notificationsManager
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    /**
     * Handles the page's analytics events, tagged with the article's publisherId.
     */
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()

    /**
     * Set in presentView and cleared at the start of dispose.
     */
    private var wrapper: MraidWebViewWrapper? = null
    /**
     * Names the current page's entry in InjectionContextProvider.contexts, and is used to discard
     * injection scripts meant for an earlier page.
     */
    private var injectionContextKey: String? = null
    private var articleContext: ArticleContext? = null
    /**
     * Set only around one updateContext call, by onRestorePurchases.
     */
    private var restoring = false
    /**
     * Replaces the provider's product list for a single updateContext call, so that one product
     * can show the PURCHASE_ERROR state.
     */
    private var productsOverride: Collection<SimpleIapProduct>? = null

    /**
     * This is collected in scope for the presenter's whole life, not only while a page is shown;
     * updateContext returns at once when no page is shown.
     */
    init {
        // A permission asked for by the page changes the page's push state.
        notificationsManager.didRequestNotificationPermission
            .onEach { updateContext() }
            .launchIn(scope)
    }

    /**
     * Shows the page; a page already shown only gets its context again. Nothing is shown when the
     * asset pack lacks the page.
     */
    fun presentView(
        articleContext: ArticleContext? = null,
        context: InjectionContext? = null,
        completion: RequestCompletable? = null,
    ) {
        // A second call keeps the first page with its key and article context; the arguments of
        // this call are not used.
        if (wrapper != null) {
            updateContext()
            return
        }
        // The web view is created only when the asset pack has the file, so a missing page leaves
        // wrapper null and the presenter idle.
        val file = htmlProvider.file(screen) ?: run {
            Log.warn { "Asset not found for purchase flow screen: $screen" }
            return
        }
        this.articleContext = articleContext

        // A fresh random key for each presentation keeps presenters apart in the shared
        // InjectionContextProvider.contexts map.
        val key = UUID.randomUUID().toString()
        injectionContextKey = key
        // With no context, nothing is stored under the key, although the URL still names it.
        context?.let { InjectionContextProvider.contexts[key] = it }

        val wrapper = createWebView()
        // The wrapper is set before the URL loads, so the load callbacks, which go through
        // updateContext, see this page.
        this.wrapper = wrapper
        containerView.addView(wrapper.webView)

        // Example: the parent "paywall/" with the file "index.html" gives "paywall/index.html";
        // with no parent the file name is used alone.
        val path = (htmlProvider.relativeAssetParent(screen) ?: "") + file.name
        // A File screen's non-null fragment wins. Otherwise an empty initialContext gives no
        // fragment (null), and any other value is passed on as it is.
        val fragment = (screen as? AssetPackHtmlFile.File)?.urlFragment ?: initialContext.takeIf { it.isNotEmpty() }
        wrapper.webView.loadUrl(newsArticleHttpUrlFactory.appAsset(path, "injectionContext-$key/", fragment))
    }

    /**
     * Gives the page its context again: meter, products and their states, news access, user.
     */
    fun updateContext() {
        val wrapper = wrapper ?: return
        // The products are read when the call is made, so an override set just around this call is
        // the one used.
        val products = productsOverride ?: Provider.async?.purchaseInfoProvider?.allProducts ?: emptyList()
        // Each call subscribes to accessInformation again; its value may arrive after the page has
        // gone.
        accessInformation.subscribeBy(
            onError = { Log.warn("No access information for the purchase flow: $it") },
            onSuccess = { newsAccess ->
                // The page may have been closed while the access was worked out.
                if (this.wrapper !== wrapper) return@subscribeBy
                PaywallHtmlContext.updateContext(
                    wrapper,
                    paywall?.numberOfRemainingFreeArticles ?: 0,
                    products,
                    newsAccess,
                    Provider.async?.loginStateProvider,
                    restoring,
                    iapContext,
                )
            },
        )
    }

    /**
     * The page shows the restore as going on until the next context update.
     */
    fun onRestorePurchases() {
        restoring = true
        updateContext()
        // Cleared again so that later updates show no restore.
        restoring = false
    }

    /**
     * Removes the page. With [animated] it fades out first.
     */
    fun dispose(animated: Boolean) {
        // A second dispose, or one before presentView, does nothing.
        val wrapper = wrapper ?: return
        // Cleared first, so pending access and injection results, which compare against wrapper
        // and the key, drop their output.
        this.wrapper = null
        injectionContextKey?.let { InjectionContextProvider.contexts.remove(it) }
        injectionContextKey = null
        // Cleared only while this presenter is still the listener, so a presenter that registered
        // later keeps its own.
        if (iapContext?.purchaseErrorListener === this) {
            iapContext.purchaseErrorListener = null
        }
        val webView = wrapper.webView
        // With animation, the view stays in the container for FADE_OUT_MILLIS and only then is
        // removed and the wrapper disposed; the presenter already counts as closed, so presentView
        // can add a new page in the meantime.
        if (animated) {
            webView.animate().alpha(0f).setDuration(FADE_OUT_MILLIS).withEndAction {
                containerView.removeView(webView)
                wrapper.dispose()
            }
        } else {
            containerView.removeView(webView)
            wrapper.dispose()
        }
    }

    /**
     * Only the failed product's state changes. Example: products A and B with an error for B push
     * A unchanged and B with PURCHASE_ERROR; an unknown id changes none. The override is then
     * dropped, so later updates read the provider's states.
     */
    override fun onPurchaseError(productIdentifier: String) {
        productsOverride = (Provider.async?.purchaseInfoProvider?.allProducts ?: emptyList()).map {
            if (it.id == productIdentifier) it.copy(state = SimpleIapProduct.State.PURCHASE_ERROR) else it
        }
        updateContext()
        productsOverride = null
    }

    /**
     * Events sent by the page through the JavaScript interface object registered in createWebView.
     */
    private fun onPageEvent(event: PaywallJavascriptInterface.Event) {
        when (event) {
            is PaywallJavascriptInterface.Event.SignIn -> {
                // Stores the page's sign-in, refreshes entitlements ignoring their expiry so that
                // the new account's access is fetched, and then asks the listener to close the
                // page.
                userProfile.userName = event.email
                userProfile.setDistfreeToken(event.userToken)
                Provider.async?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
                listener?.onCloseViewRequest()
            }
            is PaywallJavascriptInterface.Event.StartPurchase -> {
                // Registered before the listener starts the purchase, so that a failure of this
                // product reaches onPurchaseError and shows on this page.
                iapContext?.purchaseErrorListener = this
                listener?.onStartPurchase(event.productIdentifier)
            }
            PaywallJavascriptInterface.Event.RestorePurchases -> listener?.onRestorePurchases()
            PaywallJavascriptInterface.Event.RequestPushNotificationPermission ->
                notificationsManager.requestNotificationPermission(containerView.context, true)
            PaywallJavascriptInterface.Event.OpenSystemAppSettings -> {
                val context = containerView.context
                // FLAG_ACTIVITY_NEW_TASK lets the start work even when the container's context is
                // not an activity.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            PaywallJavascriptInterface.Event.OpenSystemPushSettings -> notificationsManager.openSystemPushSettings()
        }
    }

    /**
     * Sends the context first and then the injection script for the current key.
     */
    private fun onPageLoaded() {
        updateContext()
        // No key means the page has been disposed.
        val key = injectionContextKey ?: return
        val articleId = articleContext?.publisherId
        // The ID token is null when there is no OAuth2 login manager or no token.
        launchWithOuterScope(scope) {
            val idToken = Provider.asyncOptionalSingle { it.oauth2LoginManager }.valueOrNull()?.value?.idToken()
            // The script is evaluated only if the key is still current, so a page that was
            // disposed or replaced meanwhile gets nothing meant for another page.
            InjectionContextProviderKt.generateMraidInjectionContext(articleId, key, idToken).subscribeBy(
                onError = { Log.warn("No injection context for the purchase flow: $it") },
                onSuccess = { script -> if (injectionContextKey == key) wrapper?.evaluateJavascript(script) },
            )
        }
    }

    /**
     * Returns true when the URL was a known callback and was handled here; AskPermission and
     * Unknown give false and are left to the wrapper.
     */
    private fun onCallback(url: String): Boolean {
        when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
            is PurchaseFlowWebViewCallbacks.Callback.CloseView -> listener?.onCloseViewRequest()
            is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> listener?.onCloseButtonClicked()
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> listener?.onOpenSignIn()
            is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> listener?.onResetMeterClicked()
            is PurchaseFlowWebViewCallbacks.Callback.Register ->
                Provider.navigationCoordinator.value?.showModalRegisterUserView(callback.params, articleContext)
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe ->
                Provider.navigationCoordinator.value?.showIapPaywallView(callback.params)
            is PurchaseFlowWebViewCallbacks.Callback.UniversalLink ->
                Provider.universalLinkOpener.value?.tryToOpenUniversalLink(
                    callback.url,
                    NavigationSource.UniversalLink(callback.url),
                    articleContext?.id,
                ) { }
            is PurchaseFlowWebViewCallbacks.Callback.AskPermission,
            is PurchaseFlowWebViewCallbacks.Callback.Unknown -> return false
        }
        return true
    }

    /**
     * Builds the wrapper on the global key value store and the request queue, makes its web view
     * fill the container and connects both event routes: the JavaScript interface and the wrapper
     * listener.
     */
    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun createWebView(): MraidWebViewWrapper {
        val context = containerView.context
        val wrapper = MraidWebViewWrapper(
            context,
            EditionsReader.getGlobalKeyValueStore(context),
            Provider.static.nativeRequestQueue,
        )
        val webView = wrapper.webView
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The background is white only in fullScreen mode; otherwise the content under the
        // container shows through.
        webView.setBackgroundColor(if (configuration.fullScreen) Color.WHITE else Color.TRANSPARENT)
        webView.settings.domStorageEnabled = true
        if (configuration.debuggable) {
            // The switch is process-wide, so it affects every web view in the app, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // The page calls the interface by this name; renaming it cuts off every page event.
        webView.addJavascriptInterface(
            PaywallJavascriptInterface(object : PaywallJavascriptInterface.Listener {
                override fun onEvent(event: PaywallJavascriptInterface.Event) = onPageEvent(event)
            }),
            "RichieAndroidPaywallJSI",
        )
        // Callbacks that these pages do not use are left empty.
        wrapper.listener = object : MraidWebViewWrapper.Listener {
            override fun contentInterceptedByClient(url: String): Boolean = onCallback(url)

            override fun onConsoleMessage(message: String?) {}

            override fun onEventReceived(eventName: String?, data: String?) {
                webViewHttpEventProcessor.processEvent(eventName, data, articleContext?.publisherId)
            }

            override fun onHideCustomView(view: WebView) {}

            override fun onLinkClicked(url: String?) {}

            // Only Close and OpenSignIn are acted on; the other MRAID app events are ignored.
            override fun onMraidAppEvent(event: MraidAppEvent) {
                when (event) {
                    MraidAppEvent.Close -> listener?.onCloseViewRequest()
                    MraidAppEvent.OpenSignIn -> listener?.onOpenSignIn()
                    else -> {}
                }
            }

            override fun onPageCommitVisible(view: WebView, url: String) {}

            override fun onProgressChanged(view: WebView, newProgress: Int) {}

            override fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback) {}

            // With no upload helper this gives false, and the page gets no chooser.
            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?,
            ): Boolean =
                webViewMediaUploadHelper?.showMediaChooserIfSupported(containerView.context, filePathCallback, fileChooserParams) ?: false

            // A failed load is only logged; the web view stays in the container until dispose.
            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
                Log.warn("Purchase flow page failed to load: $errorCode $description $failingUrl")
            }

            override fun onWebViewLoaded(isMraid: Boolean) {
                onPageLoaded()
            }

            // Each resource request goes to the app's URL interceptor first; a null response
            // leaves the request to the web view.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                Provider.static.urlInterceptor.interceptRequest(request)

            override fun skipOverrideUrlLoading(view: View, url: String): Boolean = false
        }
        return wrapper
    }

    private companion object {
        /**
         * How long the fade-out of dispose(animated = true) takes before the view is removed.
         */
        const val FADE_OUT_MILLIS = 200L
    }
}
