/*
 * Decides when the privacy-policy screen, built from the given file name, is shown through the
 * shared fragment presenter. Consent state comes from the async provider. The caller's callback
 * runs at once when there is no consent state, no choice is needed, or another fragment is already
 * being presented. Otherwise the consent screen opens modally, and the callback is handed to the
 * fragment presenter to run when it closes.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PrivacyPolicyPresenter implements PrivacyPolicyPresenterInterface {
    public static final int $stable = 8;
    private final String fileName;
    private final FragmentPresenter fragmentPresenter;

    public PrivacyPolicyPresenter(FragmentPresenter fragmentPresenter, String fileName) {
        this.fragmentPresenter = fragmentPresenter;
        this.fileName = fileName;
    }

    /**
     * Null when the async provider is not available yet.
     */
    private final PrivacyPolicyConsentInterface getPrivacyPolicyConsent() {
        AsyncProvider async = Provider.INSTANCE.getAsync();
        if (async != null) {
            return async.getPrivacyPolicyConsent();
        }
        return null;
    }

    @Override
    public void opportuneTimeToDisplayConsentDialog(Function0<Unit> callback) {
        PrivacyPolicyConsentInterface privacyPolicyConsent = getPrivacyPolicyConsent();
        // Only the library's own consent type is handled; any other implementation is treated like
        // no consent, and the callback runs straight away.
        PrivacyPolicyConsent consent = privacyPolicyConsent instanceof PrivacyPolicyConsent ? (PrivacyPolicyConsent) privacyPolicyConsent : null;
        if (consent == null) {
            callback.invoke();
            return;
        }
        if (!consent.getNeedsConsentChoice()) {
            callback.invoke();
        } else if (this.fragmentPresenter.isPresentingFragment()) {
            callback.invoke();
        } else {
            // Set before presenting, so the callback is in place by the time the modal closes.
            this.fragmentPresenter.setCloseCallback(callback);
            this.fragmentPresenter.presentModalFragment(PrivacyPolicyFragment.Companion.newInstance(this.fileName, false), "privacy consent");
        }
    }

    @Override
    public void showPrivacyPolicy() {
        // Without consent state the policy is not shown at all.
        if (getPrivacyPolicyConsent() == null) {
            return;
        }
        this.fragmentPresenter.presentFragmentAsOverlay(PrivacyPolicyFragment.Companion.newInstance(this.fileName, false), "privacy consent");
    }
}
