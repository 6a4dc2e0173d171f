// Stand-in for the app maker's AppNexus ads module (fi.selbenix.appnexus), which no registry serves.
// Ads are not rebuilt here and no ad network is called: its ads are placeholders (PlaceholderAdViewContainer).
package fi.selbenix.appnexus

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.googleads.PlaceholderAdViewContainer

class AppnexusAdViewProvider(val adProviderConfig: String?) : AdViewProvider {
    private var currentContext: Context? = null
    private var iabConsent: String? = null
    private var usPrivacyConsent: String? = null

    override fun createAdView(p0: String?, p1: Int, p2: Int, p3: AdViewProviderOptions?): AdViewContainer? =
        currentContext?.let { PlaceholderAdViewContainer(it, p1, p2) }

    override fun getContext(): Context? = currentContext

    override fun getIabConsentString(): String? = iabConsent

    override fun getId(): String = "appnexus"

    override fun getSupportsPreload(): Boolean = false

    override fun getUsPrivacyConsentString(): String? = usPrivacyConsent

    override fun setAdData(p0: Map<*, *>?) {}

    override fun setContext(p0: Context?) {
        currentContext = p0
    }

    override fun setIabConsentString(p0: String?) {
        iabConsent = p0
    }

    override fun setUsPrivacyConsentString(p0: String?) {
        usPrivacyConsent = p0
    }
}
