package fi.selbenix.common.privacypolicy

/**
 * Shows the privacy policy consent screen of the app.
 */
interface PrivacyPolicyPresenterInterface {
    /**
     * Shows the consent dialog when the user still has to choose; completion runs once the
     * dialog is closed, or at once when no dialog is shown.
     */
    fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit)

    /** Shows the privacy policy, so the user can review or change the choice. */
    fun showPrivacyPolicy()
}
