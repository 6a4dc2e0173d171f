/*
 * Single shared source of the privacy-policy presenter. A presenter placed through the setter
 * takes priority and is returned unchanged. Otherwise a new presenter is built from the prompt
 * file name in the app config. Null is returned when any link in that config chain is missing.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyPrompt;

public final class PrivacyPolicyPresenterFactory {
    public static final PrivacyPolicyPresenterFactory INSTANCE = new PrivacyPolicyPresenterFactory();
    public static final int $stable = 8;
    /**
     * Static, so one override is shared by all callers; null until the setter is used.
     */
    private static PrivacyPolicyPresenterInterface privacyPolicyPresenter;

    private PrivacyPolicyPresenterFactory() {
    }

    public final PrivacyPolicyPresenterInterface getPrivacyPolicyPresenter() {
        return privacyPolicyPresenter;
    }

    public final void setPrivacyPolicyPresenter(PrivacyPolicyPresenterInterface privacyPolicyPresenterInterface) {
        privacyPolicyPresenter = privacyPolicyPresenterInterface;
    }

    public final PrivacyPolicyPresenterInterface privacyPolicyPresenter(FragmentPresenter fragmentPresenter, AppConfig appConfig) {
        PrivacyPolicyConfiguration privacyPolicyConfiguration;
        PrivacyPolicyPrompt privacyPolicyPrompt;
        String fileName;
        // A presenter built below is not stored here, so each call without an override creates a
        // new instance.
        PrivacyPolicyPresenterInterface privacyPolicyPresenterInterface = privacyPolicyPresenter;
        PrivacyPolicyPresenterInterface presenter = null;
        if (privacyPolicyPresenterInterface != null) {
            return privacyPolicyPresenterInterface;
        }
        // A null app config, configuration, prompt or file name all lead to a null file name and a
        // null result.
        String promptFileName = (appConfig == null || (privacyPolicyConfiguration = appConfig.privacyPolicyConfiguration) == null || (privacyPolicyPrompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt()) == null || (fileName = privacyPolicyPrompt.getFileName()) == null) ? null : fileName;
        if (promptFileName != null) {
            presenter = new PrivacyPolicyPresenter(fragmentPresenter, promptFileName);
        }
        return presenter;
    }
}
