/*
 * Immutable analytics event holding its name and optional parameters as JSON text, plus a
 * timestamp. Factories build it either from ready-made strings or from a JSON object. In the
 * second case the "name" array and optional "parameters" object are serialized, and the event is
 * stamped with the given time or the current time in seconds.
 */
package fi.selbenix.ads;

import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

final class Event {
    final String nameJSON;
    final @Nullable String parametersJSON;
    final long timestamp;

    public static Event createEventWithTimestamp(String nameJSON, @Nullable String parametersJSON, long timestamp) {
        return new Event(nameJSON, parametersJSON, timestamp);
    }

    private Event(String nameJSON, String parametersJSON, long timestamp) {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    /**
     * Throws JSONException when "name" is missing or not an array, or when "parameters" is present
     * but not an object. A missing "parameters" key leaves parametersJSON null.
     */
    private Event(JSONObject eventInfo, long timestamp) throws JSONException {
        nameJSON = eventInfo.getJSONArray("name").toString();
        this.timestamp = timestamp;

        if (eventInfo.has("parameters")) {
            parametersJSON = eventInfo.getJSONObject("parameters").toString();
        } else {
            parametersJSON = null;
        }
    }

    /**
     * The timestamp comes from Helpers.getDateAsSeconds, so it is in seconds, matching what
     * callers pass to the other factories only if they also use seconds.
     */
    public static Event createEventWithCurrentTimestamp(JSONObject eventInfo) throws JSONException {
        return new Event(eventInfo, Helpers.getDateAsSeconds());
    }

    @SuppressWarnings("WeakerAccess")
    public static Event createEventWithTimestamp(JSONObject eventInfo, long timestamp) throws JSONException {
        return new Event(eventInfo, timestamp);
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + nameJSON + '\'' +
                ", parameters='" + parametersJSON + '\'' +
                ", timestamp='" + timestamp + '}';
    }
}
