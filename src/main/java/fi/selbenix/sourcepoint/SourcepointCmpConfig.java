/*
 * Parses a JSON string into consent-platform settings: account and property ids, property name,
 * privacy-manager id, campaign environment and a map of consent categories. All parsing happens in
 * the constructor, so a missing key or a wrong value type throws JSONException and no half-built
 * object is returned. After that the getters only hand back the stored values, none of which
 * change.
 */
package fi.selbenix.sourcepoint;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.json.JSONException;
import org.json.JSONObject;

final class SourcepointCmpConfig {
    private final int accountId;
    private final String campaignEnv;
    private final Map<String, String> categories;
    private final String pmId;
    private final int propertyId;
    private final String propertyName;

    public SourcepointCmpConfig(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        this.accountId = json.getInt("accountId");
        this.propertyId = json.getInt("propertyId");
        String string = json.getString("propertyName");
        this.propertyName = string;
        String string2 = json.getString("PMId");
        this.pmId = string2;
        String string3 = json.getString("campaignEnv");
        this.campaignEnv = string3;
        JSONObject categories = json.getJSONObject("consent_categories");
        // A LinkedHashMap keeps the categories in the order the JSON object's key iterator yields
        // them, and each value is read with getString.
        Map<String, String> result = new LinkedHashMap<>();
        Iterator<String> keys = categories.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, categories.getString(key));
        }
        // Kotlin's toMap makes a new map from the working one, so the stored categories do not
        // share the map built in the loop.
        this.categories = MapsKt.toMap(result);
    }

    public final int getAccountId() {
        return this.accountId;
    }

    public final String getCampaignEnv() {
        return this.campaignEnv;
    }

    public final Map<String, String> getCategories() {
        return this.categories;
    }

    public final String getPmId() {
        return this.pmId;
    }

    public final int getPropertyId() {
        return this.propertyId;
    }

    public final String getPropertyName() {
        return this.propertyName;
    }
}
