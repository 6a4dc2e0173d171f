package fi.selbenix.common;

import android.content.Context;

import java.util.Map;

/**
 * Ad view source whose context and IAB and US privacy consent strings are mutable properties set
 * by the caller.
 */
public interface AdViewProvider {
    AdViewContainer createAdView(String p0, int p1, int p2, AdViewProviderOptions p3);

    Context getContext();

    String getIabConsentString();

    String getId();

    boolean getSupportsPreload();

    String getUsPrivacyConsentString();

    void setAdData(Map<?, ?> p0);

    void setContext(Context p0);

    void setIabConsentString(String p0);

    void setUsPrivacyConsentString(String p0);
}
