/*
 * Shared base for JSON-backed models. The JSON constructor checks the subclass's required keys and
 * keeps the source object. A later no-argument awakeFromJSONRepresentation hands that object to
 * the subclass hook once. jsonRepresentation builds output through jsonRepresentationInternal and
 * checks it against the same keys, and subclasses extend both the key list and the output by
 * calling super and adding to the result.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {
    @Nullable private JSONObject mSourceJSONRepresentation;

    public void awakeFromJSONRepresentation(JSONObject data) {
    }

    public BaseModel() {
    }

    /**
     * Calls the overridable requiredJSONKeys before subclass constructors run, so overrides must
     * not depend on subclass fields.
     */
    public BaseModel(JSONObject data) throws JSONParsingException, JSONException {
        if (!isValidJSON(data)) {
            throw new JSONParsingException(
                    "Invalid JSON dictionary for " + this + ": '" + data + "'");
        }
        mSourceJSONRepresentation = data;
    }

    public static ArrayList<JSONObject> jsonObjectArray(JSONArray jsonArray) {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element that is not an object is logged and skipped, so the result can be
                    // shorter than the input; a null array gives an empty list.
                    result.add(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public final void awakeFromJSONRepresentation() {
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        // The source is dropped after one use, so a second call, or a call on an object built with
        // the no-argument constructor, passes null to the hook.
        mSourceJSONRepresentation = null;
    }

    public boolean isValidJSON(JSONObject data) throws JSONParsingException {
        for (String key : requiredJSONKeys()) {
            try {
                // org.json's get throws for a missing key, which lands in the catch below, so this
                // method either returns true or throws JSONParsingException.
                if (data.get(key) == null) {
                    throw new JSONParsingException(
                            "Invalid JSON for " + this + ": '" + data + "' is missing key '" + key
                                    + "'");
                }
            } catch (JSONException e) {
                throw new JSONParsingException(
                        "Invalid JSON for " + this + ": '" + data + "' is missing key '" + key + "'", e);
            }
        }
        return true;
    }

    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject obj = jsonRepresentationInternal();
        try {
            if (!isValidJSON(obj)) {
                Log.warn("Invalid JSON for '" + this + "', json: '" + obj + "'. Required keys '" + requiredJSONKeys() + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
            return obj;
        } catch (JSONParsingException e) {
            Log.warn("Invalid JSON for '" + this + "', json: '" + obj + "'. Required keys '" + requiredJSONKeys() + "'.", e);
            throw new JSONException("Invalid internal JSON representation");
        }
    }

    public JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    public ArrayList<String> requiredJSONKeys() {
        return new ArrayList<String>();
    }
}
