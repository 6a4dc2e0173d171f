package fi.selbenix.maggio.library.ads;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.AdViewContainer;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.AdViewProviderOptions;

/**
 * Banner ads of the app's own ad server ("richie"): a banner's ad data names the ad slot, either as
 * a JSON object's "slot" or as the plain slot name, and the ad manager picks the slot's next
 * flight. A slot without a flight gives no ad view.
 */
public final class RichieAdViewProvider implements AdViewProvider {
    private final AdManager adManager;
    private Context context;
    private String iabConsentString;
    private String usPrivacyConsentString;

    public RichieAdViewProvider(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public AdViewContainer createAdView(String adData, int width, int height, AdViewProviderOptions options) {
        Context context = this.context;
        if (context == null) {
            return null;
        }
        SlotAdFlight flight = adManager.nextFlightForSlot(slotName(adData));
        if (flight == null) {
            return null;
        }
        return new RichieAdView(context, width, height, flight);
    }

    private static String slotName(String adData) {
        try {
            String slot = new JSONObject(adData).optString("slot", "");
            if (!slot.isEmpty()) {
                return slot;
            }
        } catch (JSONException e) {
            // Not JSON: the ad data is the slot name itself.
        }
        return adData;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getIabConsentString() {
        return iabConsentString;
    }

    @Override
    public String getId() {
        return "richie";
    }

    /** The ad manager's flights are picked when the view is made, so nothing is preloaded. */
    @Override
    public boolean getSupportsPreload() {
        return false;
    }

    @Override
    public String getUsPrivacyConsentString() {
        return usPrivacyConsentString;
    }

    /** The entitlements' ad data targets the ad networks' requests; slot flights do not use it. */
    @Override
    public void setAdData(Map<?, ?> adData) {
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setIabConsentString(String iabConsentString) {
        this.iabConsentString = iabConsentString;
    }

    @Override
    public void setUsPrivacyConsentString(String usPrivacyConsentString) {
        this.usPrivacyConsentString = usPrivacyConsentString;
    }
}
