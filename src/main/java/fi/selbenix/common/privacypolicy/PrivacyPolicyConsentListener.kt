package fi.selbenix.common.privacypolicy

/** Told when the user's privacy consent changes. */
interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyChanged(privacyPolicyIdentifier: String, privacyPolicyVersion: String, optOutRegions: List<String>)
}
