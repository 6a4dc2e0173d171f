package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

import java.util.Collections

public class ConfigureAnalyticsPrivacyListener() : PrivacyPolicyConsentListener {
    public override fun onPrivacyPolicyChanged(privacyPolicyIdentifier: String, privacyPolicyVersion: String, optOutRegions: List<String>) {
        // Only the region list is used here; the policy identifier and version do not reach the
        // analytics attributes.
        LibraryAnalytics.addExternalAttributes(Collections.singletonMap("CCPAOptOut", optOutRegions.isEmpty()))
    }
}
