/*
 * Turns nested analytics maps into Gson JSON trees. The JsonSerializer entry point delegates to
 * the Map overload, which sends each value through the Object overload. That overload dispatches
 * on runtime type and recurses into nested maps and lists. Entries with non-String keys are logged
 * and dropped, and unsupported values are logged and written as JSON null, so one bad entry
 * doesn't stop serialization.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

final class AnalyticsSerializer implements JsonSerializer<Map<String, ? extends Object>> {
    public AnalyticsSerializer() {
    }

    @Override
    public JsonElement serialize(Map<String, ? extends Object> src, Type typeOfSrc, JsonSerializationContext context) {
        return serialize((Map<?, ?>) src);
    }

    public final JsonObject serialize(Map<?, ?> value) {
        JsonObject output = new JsonObject();
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof String) {
                // The value's static type is Object, so this calls the runtime-dispatching
                // overload, which is how nested maps and lists are reached.
                output.add((String) key, serialize(entry.getValue()));
            } else {
                // Null keys and non-String keys end up here and are left out of the output.
                Log.error("Unable to serialize entry.key " + key);
            }
        }
        return output;
    }

    public final JsonArray serialize(List<?> value) {
        JsonArray output = new JsonArray();
        for (Object item : value) {
            output.add(serialize(item));
        }
        return output;
    }

    public final JsonElement serialize(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Map) {
            return serialize((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return serialize((List<?>) value);
        }
        // This check only passes JsonPrimitive through. Other JsonElement kinds, such as
        // JsonObject or JsonArray, reach the error log and become JSON null.
        if (value instanceof JsonPrimitive) {
            return (JsonElement) value;
        }
        Log.error("Unable to serialize value " + value);
        return JsonNull.INSTANCE;
    }
}
