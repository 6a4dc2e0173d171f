package fi.selbenix.common.privacypolicy

/** Told when the user's privacy consent changes. */
interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyChanged(iabConsentString: String, usPrivacyConsentString: String, acceptedConsentKeys: List<String>)
}
