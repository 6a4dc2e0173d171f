/*
 * Shows a bundled HTML policy file in an MRAID web view wrapper, under a toolbar whose close
 * button appears only when the fragment is closeable. newInstance puts the file name and closeable
 * flag into the arguments, onCreate reads them, and onCreateView builds the view, attaches a
 * consent listener that can close the fragment, and loads the asset URL. If the name is missing,
 * the layout is unexpected or the asset does not exist, a flag is set instead, and the next
 * onResume posts the close. The wrapper is disposed when it is replaced and in onDestroy.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.utils.HandlerExtensionsKt
import fi.selbenix.common.utils.currentLooperHandler
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class PrivacyPolicyFragment : Fragment() {
    companion object {
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"

        /**
         * Values go into the arguments Bundle so the fragment gets them back when the system
         * recreates it.
         */
        fun newInstance(policyFileName: String, closable: Boolean): PrivacyPolicyFragment {
            return PrivacyPolicyFragment().apply {
                arguments = Bundle().apply {
                    putString(POLICY_FILE_NAME_KEY, policyFileName)
                    putBoolean(CLOSEABLE_KEY, closable)
                }
            }
        }
    }

    private var filename: String? = null
    private var closeable: Boolean = false
    /**
     * Set when nothing can be shown; onResume reads it after the view exists and closes the
     * fragment.
     */
    private var closeAfterViewCreated: Boolean = false
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var mraidConsentListener: MraidConsentListener? = null
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    /**
     * Does nothing when no navigation coordinator is available.
     */
    private fun close() {
        navigationCoordinator?.closeFragment(this)
    }

    private fun closeAfterViewCreated() {
        closeAfterViewCreated = true
    }

    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value as NavigationCoordinator?

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() = Provider.async?.privacyPolicyConsent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filename = arguments?.getString(POLICY_FILE_NAME_KEY)
        // With no file name the closeable flag is not read; onCreateView sees the null name and
        // also falls back to closing.
        if (filename == null) {
            closeAfterViewCreated()
            return
        }
        closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val webViewWithToolbarView = inflater.inflate(
            R.layout.m_closeable_webview_with_toolbar,
            container,
            false
        )

        // A root that is not a LinearLayout gives no view at all, and the fragment is scheduled to
        // close.
        val linearLayout = webViewWithToolbarView as? LinearLayout ?: run {
            closeAfterViewCreated()
            return null
        }
        // The name must be present and resolve to an asset-pack file; otherwise the bare layout is
        // returned and a close is scheduled.
        val filename = this.filename?.takeIf {
            assetPackHtmlProvider.file(AssetPackHtmlFile.File(it)) != null
        } ?: run {
            closeAfterViewCreated()
            return linearLayout
        }

        val context = this.context
        val keyValueStore = context?.let { EditionsReader.getGlobalKeyValueStore(it) }

        val mraidWebViewWrapper =
            MraidWebViewWrapper(
                requireContext(),
                keyValueStore!!,
                nativeRequestQueue,
            )
        val webView = mraidWebViewWrapper.getWebView()

        webView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        linearLayout.addView(webView)

        // Any wrapper from an earlier onCreateView is disposed before being replaced, so the
        // fragment holds only one.
        this.mraidWebViewWrapper?.dispose()
        this.mraidWebViewWrapper = mraidWebViewWrapper

        // The cast gives null when the consent object is of another type, and the listener then
        // receives null.
        val privacyPolicyConsent = privacyPolicyConsent as? PrivacyPolicyConsent
        val url = newsArticleHttpUrlFactory.appAsset(filename)

        webView.settings.domStorageEnabled = true

        mraidConsentListener = MraidConsentListener(privacyPolicyConsent) { close() }.also {
            mraidWebViewWrapper.setListener(it)
        }

        // Every request goes through the shared URL interceptor, and every navigation is passed to
        // the external URL opener. Returning true in both branches means the WebView never
        // navigates by itself, even when the fragment has no context.
        webView.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? =
                Provider.static.urlInterceptor.interceptRequest(request)

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean =
                this@PrivacyPolicyFragment.context?.let {
                    CommonIntentLauncher.openUrl(request.url.toString(), it)
                    true
                } ?: true
        }

        val buttonClose = linearLayout.findViewById<Button>(R.id.m_closeable_webview_close_button)!!
        val toolbar = linearLayout.findViewById<Toolbar>(R.id.m_closeable_webview_toolbar)!!
        if (closeable) {
            buttonClose.visibility = View.VISIBLE
            buttonClose.text = getString(R.string.ui_close_button)
            buttonClose.setOnClickListener { close() }
        } else {
            toolbar.visibility = View.GONE
            linearLayout.setBackgroundColor(Color.TRANSPARENT)
            webView.setBackgroundColor(Color.TRANSPARENT)
        }

        // The URL is loaded only after the client and listener are set, so the first requests are
        // already intercepted.
        webView.loadUrl(url)

        // Only top and bottom insets become padding; the horizontal padding is kept as it was.
        applyEdgeToEdgeInsets { insets ->
            linearLayout.setPadding(
                linearLayout.paddingLeft,
                insets.top,
                linearLayout.paddingRight,
                insets.bottom
            )
        }

        return linearLayout
    }

    override fun onDestroy() {
        super.onDestroy()
        mraidWebViewWrapper?.dispose()
    }

    override fun onResume() {
        super.onResume()
        if (closeAfterViewCreated) {
            // A zero delay still defers the close until the current lifecycle callback has
            // returned, instead of closing in the middle of onResume.
            HandlerExtensionsKt.postDelayed(currentLooperHandler(), 0L) {
                close()
            }
        }
    }
}
