package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

import java.util.Collections

public class ConfigureAnalyticsPrivacyListener() : PrivacyPolicyConsentListener {
    public override fun onPrivacyPolicyChanged(iabConsentString: String, usPrivacyConsentString: String, acceptedConsentKeys: List<String>) {
        // Only the accepted consent keys are used here; the IAB and US privacy consent strings do
        // not reach the analytics attributes.
        LibraryAnalytics.addExternalAttributes(Collections.singletonMap("CCPAOptOut", acceptedConsentKeys.isEmpty()))
    }
}
