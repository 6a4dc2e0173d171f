// Stand-in for the app maker's Google ads module (fi.selbenix.googleads), which no registry serves.
// Ads are not rebuilt here and no ad network is called: its ads are placeholders
// (PlaceholderAdViewContainer), and the bidding bridges and the web view registration only keep
// what they were given.
package fi.selbenix.googleads

import android.content.Context
import android.webkit.WebView
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.StandaloneSDKIntegration

class GoogleAdViewProvider(
    val adProviderConfig: String?,
    val disabledSDKs: Set<StandaloneSDKIntegration>,
) : AdViewProvider {
    private var currentContext: Context? = null
    private var iabConsent: String? = null
    private var usPrivacyConsent: String? = null
    var adData: Map<*, *>? = null
        private set

    override fun createAdView(unitId: String?, width: Int, height: Int, options: AdViewProviderOptions?): AdViewContainer? =
        currentContext?.let { PlaceholderAdViewContainer(it, width, height) }

    override fun getContext(): Context? = currentContext

    override fun getIabConsentString(): String? = iabConsent

    override fun getId(): String = "google"

    override fun getSupportsPreload(): Boolean = false

    override fun getUsPrivacyConsentString(): String? = usPrivacyConsent

    override fun setAdData(adData: Map<*, *>?) {
        this.adData = adData
    }

    override fun setContext(context: Context?) {
        currentContext = context
    }

    override fun setIabConsentString(iabConsentString: String?) {
        iabConsent = iabConsentString
    }

    override fun setUsPrivacyConsentString(usPrivacyConsentString: String?) {
        usPrivacyConsent = usPrivacyConsentString
    }
}

/** The web views whose pages may show Google ads. */
val registeredWebViews = mutableListOf<java.lang.ref.WeakReference<WebView>>()

fun registerWebViewForGoogleAds(webView: WebView) {
    registeredWebViews.add(java.lang.ref.WeakReference(webView))
}

object GoogleAmazonBiddingBridge {
    var apsAppId: String? = null
        private set

    fun configure(apsAppId: String, context: Context) {
        this.apsAppId = apsAppId
    }
}

object GooglePrebidBiddingBridge {
    var accountId: String? = null
        private set
    var serverUrl: String? = null
        private set

    fun configure(accountId: String, serverUrl: String, context: Context) {
        this.accountId = accountId
        this.serverUrl = serverUrl
    }
}
