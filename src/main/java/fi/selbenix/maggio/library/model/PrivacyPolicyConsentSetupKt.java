/*
 * Chooses what backs privacy-policy consent. A configuration with a prompt gives a built-in
 * PrivacyPolicyConsent, using the prompt version. Without a configuration, an external CMP is
 * built from cmpConfig and also registered as the presenter. Otherwise the result is null.
 */
package fi.selbenix.maggio.library.model;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.playservices.AppSetInfo;
import fi.selbenix.common.privacypolicy.ExternalCmp;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.maggio.library.privacypolicy.CmpSetupKt;
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory;

import java.util.List;

import kotlin.collections.EmptyList;

public final class PrivacyPolicyConsentSetupKt {
    public static final PrivacyPolicyConsentInterface createPrivacyPolicyConsent(PrivacyPolicyConfiguration privacyPolicyConfiguration, CmpConfig cmpConfig, Context context, SharedPreferences sharedPreferences, AppSetInfo appSetInfo) {
        ExternalCmp externalCmp;
        context.getClass();
        sharedPreferences.getClass();
        appSetInfo.getClass();
        // A non-null configuration takes precedence: if its prompt is null, cmpConfig is never
        // checked and the method falls through to null.
        if (privacyPolicyConfiguration != null) {
            PrivacyPolicyPrompt privacyPolicyPrompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt();
            if (privacyPolicyPrompt != null) {
                int version = privacyPolicyPrompt.getVersion();
                List acceptedKeysByDefault = privacyPolicyConfiguration.getAcceptedKeysByDefault();
                if (acceptedKeysByDefault == null) {
                    // Missing default keys become an empty list, and a missing skip flag (below)
                    // becomes false.
                    acceptedKeysByDefault = EmptyList.INSTANCE;
                }
                Boolean skipConsentModalOnLaunch = privacyPolicyConfiguration.getSkipConsentModalOnLaunch();
                return new PrivacyPolicyConsent(sharedPreferences, version, acceptedKeysByDefault, skipConsentModalOnLaunch != null ? skipConsentModalOnLaunch.booleanValue() : false);
            }
        } else if (!(cmpConfig == null || (externalCmp = CmpSetupKt.externalCmp(cmpConfig.getProvider(), cmpConfig.getProviderConfigJson(), context, sharedPreferences, appSetInfo)) == null)) {
            // The same instance is registered as presenter before it is returned as the consent
            // object.
            PrivacyPolicyPresenterFactory.INSTANCE.setPrivacyPolicyPresenter(externalCmp);
            return externalCmp;
        }
        return null;
    }
}
