/*
 * Shows an HTML feed-selection editor from the asset pack inside an MRAID web view added to the
 * container view, and reports whether the user's saved feed id list changed. openEditorAt must run
 * first: it resets the change flag, snapshots the current ids, builds the web view and attaches
 * it. The page then talks back in two ways: a JavaScript interface whose onSaveIdList stores ids
 * and updates the flag, and intercepted callback URLs that close the view or swap in the editor
 * page. The close callback passes the flag to the listener, and dispose detaches and releases the
 * web view.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import java.io.File
import java.net.URL

class LocalNewsEditorPresenter(
    private val tabGroup: TabGroupConfig,
    private val containerView: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider
) : LocalNewsEditorJavascriptInterface.Listener {
    interface Listener {
        /**
         * selectionChanged is true when the last saved id list differed from the ids present when
         * the editor was opened.
         */
        fun onCloseButtonClicked(selectionChanged: Boolean)
    }

    var listener: Listener? = null

    /**
     * Snapshot of the id list taken in openEditorAt, which onSaveIdList compares against.
     */
    private var initialIds: Array<String>? = null
    /**
     * Set by onSaveIdList, then reported and reset to false when the page asks to close.
     */
    private var selectionDidChange = false
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null

    private val context = containerView.context
    private val globalKeyValueStore = EditionsReader.getGlobalKeyValueStore(context)!!
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val userProfile = Provider.static.userProfile
    private val pushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    private var fsExecutor = ExecutorPool.INSTANCE.fsExecutor
    private var uiExecutor = ExecutorPool.INSTANCE.uiExecutor

    // Null when no push notification configuration is available
    private val pushNotificationSettings = pushNotificationConfigProvider.pushNotificationConfig?.let {
        PushNotificationSettings(userProfile, it)
    }

    /**
     * Finds the tab whose identifier matches and enables its related push topic; it returns
     * quietly when there are no tab configurations, no matching tab, no topic id or no push
     * settings.
     */
    private fun enablePushTopicFromTabId(tabId: String) {
        val tabs = userProfile.tabConfigurations ?: return
        val tab = tabs.firstOrNull { it.identifier == tabId } ?: return
        tab.relatedPushTopicId?.let { pushId ->
            pushNotificationSettings?.setTopicEnabled(pushId, true)
        }
    }

    private fun getAssetPack() = Provider.static.assetPackProvider.assetPack

    /**
     * Registers the JavaScript interface before loading, so the page's scripts can reach
     * onSaveIdList. The base URL comes from the file's directory relative to the asset pack's
     * assets dir: for assets dir /x/assets and file /x/assets/editor/page.html the relative URI is
     * like editor/, which appAsset turns into the base for the page's relative links. It returns
     * without loading when the file, the asset pack or the file's parent is missing.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(wrapper: MraidWebViewWrapper?, file: File?) {
        if (file == null) return

        wrapper?.webView?.addJavascriptInterface(LocalNewsEditorJavascriptInterface(this), "RichieAndroidPaywallJSI")

        val assetsDirURI = File(getAssetPack()?.assetsDir ?: return).toURI()
        val parent = file.parent ?: return
        val baseURI = assetsDirURI.relativize(File(parent).toURI())

        val baseURL = newsArticleHttpUrlFactory.appAsset(baseURI)

        // The file is read on the file-system executor and the WebView is only touched on the UI
        // executor; an unreadable file loads as an empty page.
        fsExecutor.execute {
            val html = Helpers.loadStringFromDisk(file) ?: ""
            uiExecutor.execute {
                wrapper?.webView?.loadDataWithBaseURL(
                    baseURL,
                    html,
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    "")
            }
        }
    }

    /**
     * Triggered by the OPEN_EDITOR callback, this reloads the current web view with the editor
     * page, for example replacing the no-feeds page.
     */
    private fun showEditor() {
        val htmlAsset = tabGroup.feedSelectionEditorHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        }
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.file(AssetPackHtmlFile.File(htmlAsset)))
    }

    /**
     * Builds a full-size web view with DOM storage enabled and a listener that turns callback URLs
     * into actions, then starts loading the given file.
     */
    private fun webView(file: File): MraidWebViewWrapper {
        val wrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        wrapper.webView.let { webView ->
            webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            webView.background = ColorDrawable(Color.WHITE)
            webView.settings.domStorageEnabled = true
            wrapper.listener = object : MraidWebViewWrapper.Listener {
                // Returning true marks the URL as handled here.
                override fun contentInterceptedByClient(url: String): Boolean {
                    val callback = LocalNewsEditorWebViewCallbacks.onCallback(url)
                    when (callback) {
                        LocalNewsEditorWebViewCallbacks.Callback.CLOSE_VIEW -> {
                            // The flag is passed on and then cleared, so a later close with no new
                            // save reports false.
                            listener?.onCloseButtonClicked(selectionDidChange)
                            selectionDidChange = false
                            return true
                        }
                        LocalNewsEditorWebViewCallbacks.Callback.OPEN_EDITOR -> {
                            showEditor()
                            return true
                        }
                        LocalNewsEditorWebViewCallbacks.Callback.UNKNOWN -> {
                            // Unrecognised localhost URLs are loaded into this same web view; any
                            // other host returns false and is left to the wrapper.
                            if (URL(url).host == "localhost") {
                                return true.also {
                                    wrapper.webView?.loadUrl(url)
                                }
                            }
                            return false
                        }
                    }
                }

                override fun onConsoleMessage(message: String) {
                    // do nothing
                }

                override fun onEventReceived(eventName: String, eventData: String) {
                    webViewHttpEventProcessor.processEvent(eventName, eventData, null)
                }

                override fun onHideCustomView(view: WebView) {
                    // do nothing
                }

                override fun onLinkClicked(url: String) {
                    // do nothing
                }

                override fun onMraidAppEvent(event: MraidAppEvent) {
                    // do nothing
                }

                override fun onPageCommitVisible(view: WebView, url: String) {
                    // do nothing
                }

                override fun onProgressChanged(view: WebView, progress: Int) {
                    // do nothing
                }

                override fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback) {
                    // do nothing
                }

                override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
                    return false
                }

                override fun onWebViewLoadFailed(errorCode: Int, description: String, failingUrl: String) {
                    // do nothing
                }

                override fun onWebViewLoaded(isMraid: Boolean) {
                    // do nothing
                }

                // Requests go through the shared URL interceptor; a null response lets the web
                // view load the resource itself.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    return Provider.static.urlInterceptor.interceptRequest(request)
                }

                override fun skipOverrideUrlLoading(view: View, url: String): Boolean {
                    return false
                }
            }
        }
        loadHtmlFile(wrapper, file)
        return wrapper
    }

    /**
     * Detaches the web view from the container before the wrapper is disposed, and drops the
     * reference so a later openEditorAt builds a new one.
     */
    fun dispose() {
        containerView.removeView(mraidWebViewWrapper?.webView)
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
    }

    override fun onSaveIdList(idList: Array<String>) {
        // contentEquals compares element by element in order, so initial [a, b] against saved [b,
        // a] counts as a change; a null snapshot against any saved list also counts as a change.
        selectionDidChange = !(initialIds.contentEquals(idList))

        localNewsFeedIdListManager.save(idList)

        // Each saved id is treated as a tab identifier; topics are only enabled here, never
        // disabled.
        idList.map { enablePushTopicFromTabId(it) }
    }

    /**
     * Both asset names must be configured even though only one is used for the chosen screen; if
     * either is missing, or the chosen file cannot be found, nothing is shown.
     */
    fun openEditorAt(screen: Screen) {
        val noFeedTabConfigName = tabGroup.feedSelectionNoFeedsHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        }
        val feedListTabConfigName = tabGroup.feedSelectionEditorHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        }
        val htmlFile = when (screen) {
            Screen.EDITOR ->
                htmlProvider.file(AssetPackHtmlFile.File(feedListTabConfigName))

            Screen.EMPTY_IDS_LIST ->
                htmlProvider.file(AssetPackHtmlFile.File(noFeedTabConfigName))
        }

        if (htmlFile == null) {
            Log.error("Unable to find required html files.")
            return
        }

        // Reset and snapshot before building, so the change flag reflects only this editing
        // session.
        selectionDidChange = false
        initialIds = localNewsFeedIdListManager.ids
        mraidWebViewWrapper = webView(htmlFile)
        mraidWebViewWrapper?.webView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Overrides the white background set in webView, so the container shows through.
        mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)
        containerView.addView(mraidWebViewWrapper?.webView)
    }
}
