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

    override fun createAdView(unitId: String?, width: Int, height: Int, options: AdViewProviderOptions?): AdViewContainer? =
        currentContext?.let { PlaceholderAdViewContainer(it, width, height) }

    override fun getContext(): Context? = currentContext

    override fun getIabConsentString(): String? = iabConsent

    override fun getId(): String = "appnexus"

    override fun getSupportsPreload(): Boolean = false

    override fun getUsPrivacyConsentString(): String? = usPrivacyConsent

    override fun setAdData(adData: Map<*, *>?) {}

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
