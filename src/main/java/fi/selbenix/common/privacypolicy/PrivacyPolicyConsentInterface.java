package fi.selbenix.common.privacypolicy;

import android.app.Activity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The user's privacy consent: the consent strings for ad networks and the accepted consent keys. */
public interface PrivacyPolicyConsentInterface {
    void addListener(PrivacyPolicyConsentListener listener);

    /** Sets up the consent platform for the activity; onCmpComplete runs when it is done. */
    void configure(Activity activity, CmpPresentationHelper cmpPresentationHelper, Function0<Unit> onCmpComplete);

    List<String> getAcceptedKeys();

    String getAnalyticsPrivacyPolicyConsentString();

    String getGppSid();

    String getGppString();

    String getIabString();

    String getUsString();

    boolean hasPrivacyConsentForKey(String key);

    void loginStateChanged();
}
