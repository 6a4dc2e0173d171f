/*
 * Holds an ad's identifier, read from JSON and written back to JSON. The identifier is listed as a
 * required key, so both parsing and serialization reject JSON that lacks it.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel  {
    @Nullable
    private String mIdentifier;

    public AdInfo() {

    }

    public AdInfo(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        mIdentifier = data.getString("identifier");
    }

    @Nullable
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject obj = super.jsonRepresentationInternal();
        // A null identifier is left out here, which makes the required-key check in
        // jsonRepresentation fail and throw JSONException.
        if (mIdentifier != null) {
            obj.put("identifier", mIdentifier);
        }

        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("identifier");

        return keys;
    }


    public void setIdentifier(@Nullable String identifier)  {
        mIdentifier = identifier;
    }

    @Override
    public String toString() {
        // Uses the Object identity hash, since neither this class nor BaseModel overrides
        // hashCode.
        return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{ " + "identifier='" + mIdentifier + "'" + '}';
    }
}
