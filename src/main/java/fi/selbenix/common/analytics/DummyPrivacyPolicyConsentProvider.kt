package fi.selbenix.common.analytics

import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/** The consent source used before the app hands over its own: there is no consent object. */
class DummyPrivacyPolicyConsentProvider : HttpEventLogger.PrivacyPolicyConsentProvider {
    override fun privacyPolicyConsent(): PrivacyPolicyConsentInterface? = null
}
