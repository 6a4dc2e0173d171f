package fi.selbenix.common.privacypolicy

/**
 * A consent management platform of another vendor: it keeps the user's consent and shows its own
 * consent screens.
 */
interface ExternalCmp : PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface
