package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Guid;

import java.lang.reflect.Type;

/** Reads a GUID string; one that is no GUID reads as null. */
final class GuidParser implements JsonDeserializer<Guid> {
    @Override
    public Guid deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return Guid.Companion.newGuid(json.getAsString());
    }
}
