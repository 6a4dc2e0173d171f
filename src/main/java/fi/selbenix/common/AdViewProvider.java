/*
 * Contract for an ad source that creates ad views for a unit ID and size. It holds an Android
 * Context, ad data and IAB and US privacy consent strings, and reports whether it supports
 * preloading.
 */
package fi.selbenix.common;

import android.content.Context;

import java.util.Map;

public interface AdViewProvider {
    AdViewContainer createAdView(String unitId, int width, int height, AdViewProviderOptions options);

    Context getContext();

    String getIabConsentString();

    String getId();

    boolean getSupportsPreload();

    String getUsPrivacyConsentString();

    void setAdData(Map<?, ?> adData);

    void setContext(Context context);

    void setIabConsentString(String iabConsentString);

    void setUsPrivacyConsentString(String usPrivacyConsentString);
}
