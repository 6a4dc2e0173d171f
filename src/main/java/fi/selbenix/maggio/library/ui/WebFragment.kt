/*
 * Shows a configured URL in a WebView as one tab page. It reads the URL, position, navigation
 * source and token settings from the arguments that createWebFragment builds. onCreate parses
 * those arguments and registers for login changes. onCreateView builds the wrapper and installs
 * clients that send link taps to the universal link opener or to an external browser, then starts
 * the first load. Each load adds the current login token to the URL fragment and can add a bearer
 * header, and a login change reloads through the same path.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.HandlerExtensionsKt
import fi.selbenix.common.utils.mainLooperHandler
import fi.selbenix.common.webview.WebViewWrapper
import fi.selbenix.common.webview.WebViewWrapperFactory
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.SelectionItemAction
import java.util.Collections

internal class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment, LoginStateProvider.Listener {
    /**
     * Replaced on each onCreateView run and cleared in onDestroy; while it is null, every load
     * step does nothing.
     */
    private var webViewWrapper: WebViewWrapper? = null
    private var contentUrl: String? = null
    /**
     * Name of the fragment parameter that carries the token; when null, decorateUrlIfNeeded
     * returns the URL unchanged.
     */
    private var urlContentTokenFragmentKey: String? = null
    /**
     * calculateAdditionalHeaders checks only whether this is non-null: any value adds the
     * Authorization header, and which enum value it is does not matter there.
     */
    private var requestToken: UrlContent.TokenSource? = null
    override var position = 0
    internal var navigationSource: NavigationSource? = null
    internal val mediaUploadHelper = WebViewMediaUploadHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            contentUrl = it.getString(KEY_CONTENT_URL)
            position = it.getInt(KEY_POSITION)
            urlContentTokenFragmentKey = it.getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)

            // API 33 and later use the typed overload; older versions use the untyped one with a
            // safe cast, so a value of another type becomes null.
            navigationSource = if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable(KEY_NAVIGATION_SOURCE) as? NavigationSource
            }

            // Matches the stored string against each enum's value; a missing or unknown string
            // gives null, which turns off the header.
            requestToken =
                it.getString(KEY_REQUEST_TOKEN)
                    ?.let { requestTokenValue ->
                        UrlContent.TokenSource.values().firstOrNull { requestTokenSource ->
                            requestTokenSource.value == requestTokenValue
                        }
                    }
        }

        // Paired with the removal in onDestroy, so the listener lasts for the whole fragment and
        // not just for its view.
        getLoginStateProvider()?.addLoginStateListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is created without an attached activity.
        val activity = activity ?: return null

        // Created with no URL, so nothing loads until loadUrl below has added the token and
        // headers.
        val webViewWrapper =
            WebViewWrapperFactory.webViewWrapper(
                context = activity,
                url = null,
            )

        webViewWrapper.view.webViewClient =
            object : WebViewClient() {
                // Returning true stops the WebView from loading the URL, which happens only when
                // the opener reports it handled the URL; with no opener available the result is
                // NOT_HANDLED and the page navigates itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()

                    val selectionItemActionResult =
                        Provider.universalLinkOpener.value
                            ?.also {
                                Log.info("Trying to open URL from URL based section front: $url")
                            }
                            ?.tryToOpenUniversalLink(
                                url,
                                navigationSource ?: NavigationSource.UniversalLink(url),
                                null,
                                {},
                            ) ?: SelectionItemAction.NOT_HANDLED

                    return selectionItemActionResult != SelectionItemAction.NOT_HANDLED
                }
            }

        // Lets onCreateWindow below be called for pages that ask to open a new window.
        webViewWrapper.view.settings.setSupportMultipleWindows(true)
        webViewWrapper.view.settings.domStorageEnabled = true
        webViewWrapper.view.webChromeClient =
            object : WebChromeClient() {
                override fun onCreateWindow(
                    mainWebView: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMessage: Message?
                ): Boolean {
                    // A window request that did not come from a user gesture goes to the default
                    // handler, which creates no window.
                    if (isUserGesture) {
                        // For a tapped link, the hit test extra holds the link URL.
                        val extra =
                            mainWebView?.hitTestResult?.extra
                                ?: run {
                                    // Fall back to the href of the focused node
                                    mainWebView?.handler?.obtainMessage()?.let { message ->
                                        mainWebView.requestFocusNodeHref(message)
                                        // Reads the "url" key from the bundle that
                                        // requestFocusNodeHref writes into the message.
                                        message.data?.getString("url") // allowed to be null
                                    }
                                }
                        // With a known URL the system opens it directly; without one, a throwaway
                        // WebView catches the new window's first navigation.
                        if (extra != null) {
                            // open external URL
                            CommonIntentLauncher.openUrl(extra, activity)
                        } else {
                            // try to open URL in a new web view window
                            openExternalUrlFromNewWebView(requireContext(), resultMessage)
                        }
                        // Returning true tells the WebView that the window request was handled.
                        return true
                    }
                    return super.onCreateWindow(mainWebView, isDialog, isUserGesture, resultMessage)
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // The helper decides whether a chooser is shown and what is returned to the
                    // WebView.
                    return mediaUploadHelper.showMediaChooserIfSupported(requireContext(), filePathCallback, fileChooserParams)
                }
            }

        if (Dependencies.hasGoogleAds) {
            registerWebViewForGoogleAds(webViewWrapper.view)
        }

        // Disposes a wrapper left from an earlier onCreateView, so only one wrapper is held at a
        // time.
        this.webViewWrapper?.dispose()
        this.webViewWrapper = webViewWrapper

        loadUrl()
        return webViewWrapper.view
    }

    override fun onDestroy() {
        super.onDestroy()
        getLoginStateProvider()?.removeLoginStateListener(this)
        // Disposed and nulled, so a reload posted later finds no view and does nothing.
        webViewWrapper?.dispose()
        webViewWrapper = null
    }

    override fun matches(configuration: TabConfiguration): Boolean {
        // Compares the stored URL string with the configuration's URL string.
        return contentUrl == configuration.urlContent?.url?.toString()
    }

    override fun resetScroll() {
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    override fun onUserLoggedInStatusChanged(state: LoginStateProvider.LoginState) {
        // Reload URL for newly logged in or logged out status
        loadUrl()
    }

    /**
     * Runs in lifecycleScope because the token lookups suspend; with no content URL nothing is
     * loaded.
     */
    private fun loadUrl() {
        contentUrl?.let { contentUrl ->
            launchWithOuterScope(lifecycleScope) {
                val decoratedUrl = decorateUrlIfNeeded(contentUrl)
                val additionalHeaders = calculateAdditionalHeaders()
                // A non-null current URL means a page was loaded before, so this is a reload; the
                // first load goes straight to the wrapper.
                if (webViewWrapper?.view?.url != null) {
                    forceReload(decoratedUrl, additionalHeaders)
                } else {
                    webViewWrapper?.loadUrl(decoratedUrl, additionalHeaders)
                }
            }
        }
    }

    /**
     * Loads 'about:blank' first and then posts the actual load to the main handler with a delay of 0,
     * so that a URL differing only by its fragment is loaded again.
     */
    private fun forceReload(decoratedUrl: String, additionalHeaders: Map<String, String>) {
        webViewWrapper?.loadUrl("about:blank")
        // Even with a delay of 0, the real load runs on a later turn of the main loop, after the
        // blank load has started.
        HandlerExtensionsKt.postDelayed(mainLooperHandler(), 0L) {
            webViewWrapper?.loadUrl(decoratedUrl, additionalHeaders)
        }
    }

    private suspend fun calculateAdditionalHeaders(): Map<String, String> {
        return requestToken?.let {
            // The header value is built from the token current at load time, so each reload picks
            // up the new login state.
            Collections.singletonMap("Authorization", "Bearer ${getLoginStateProvider()?.currentToken()}")
        } ?: emptyMap()
    }

    private suspend fun decorateUrlIfNeeded(url: String): String {
        var decoratedUrl = url

        getLoginStateProvider()?.currentToken()?.let { token ->
            urlContentTokenFragmentKey?.let {
                val parsedUrl: Uri = Uri.parse(url)
                // Replaces any existing fragment with the token
                decoratedUrl = parsedUrl.buildUpon().fragment("$it=$token").build().toString()
            }
        }

        return decoratedUrl
    }

    /**
     * Null until the async provider exists; callers then skip listener registration and token
     * decoration.
     */
    private fun getLoginStateProvider(): LoginStateProvider? = Provider.async?.loginStateProvider

    /**
     * Gives a new, unattached WebView to the page as its new window; that window's first
     * navigation is sent to the system instead of being loaded.
     */
    internal fun openExternalUrlFromNewWebView(context: Context, resultMessage: Message?) {
        WebView(context).run {
            webViewClient =
                object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        CommonIntentLauncher.openUrl(request.url.toString(), context)
                        return true
                    }
                }

            (resultMessage?.obj as? WebViewTransport)
                ?.also { transport -> transport.webView = this }
                ?.let { resultMessage?.sendToTarget() }
        }
    }

    companion object {
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_POSITION = "position"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"
        private const val KEY_REQUEST_TOKEN = "requestToken"

        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: NavigationSource?,
            updateFrontTabPosition: Boolean?,
            urlContentTokenFragmentKey: String?,
            requestToken: UrlContent.TokenSource?,
        ): WebFragment {
            // All settings go into the arguments so they survive when the framework recreates the
            // fragment, and onCreate reads them back.
            return WebFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(KEY_CONTENT_URL, contentUrl)
                        putInt(KEY_POSITION, position)
                        // Null optional values are left out; onCreate reads a missing key as null.
                        navigationSource?.let {
                            putParcelable(KEY_NAVIGATION_SOURCE, it)
                        }
                        updateFrontTabPosition?.let {
                            putBoolean(KEY_UPDATE_FRONT_TAB, it)
                        }
                        putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)
                        requestToken?.let {
                            // Stores the enum's value string, which onCreate matches back to the
                            // enum.
                            putString(KEY_REQUEST_TOKEN, it.value)
                        }
                    }
            }
        }
    }
}
