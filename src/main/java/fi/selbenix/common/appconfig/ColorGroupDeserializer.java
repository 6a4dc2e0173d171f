/*
 * Gson deserializer that turns a configuration color into a ColorGroup, filled in dark-then-light
 * order. A JSON string gives the same color to both slots. A JSON object supplies separate "dark"
 * and "light" entries. Each hex string is normalised by ColorGroupKt.getColorString before
 * Color.parseColor, and other primitives or a null element end in JsonParseException.
 */
package fi.selbenix.common.appconfig;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public final class ColorGroupDeserializer implements JsonDeserializer<ColorGroup> {
    @Override
    public ColorGroup deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        if (jsonElement != null) {
            if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                String asString = jsonElement.getAsString();
                // For example, "FF000080" becomes "#80FF0000", which is parsed twice into
                // identical dark and light values.
                return new ColorGroup(Color.parseColor(ColorGroupKt.getColorString(asString)), Color.parseColor(ColorGroupKt.getColorString(asString)));
            }
            if (!jsonElement.isJsonPrimitive()) {
                // JsonNull and arrays are not primitives, so they reach this line and
                // getAsJsonObject throws IllegalStateException for them.
                JsonObject asJsonObject = jsonElement.getAsJsonObject();
                return new ColorGroup(Color.parseColor(ColorGroupKt.getColorString("dark", asJsonObject)), Color.parseColor(ColorGroupKt.getColorString("light", asJsonObject)));
            }
            ColorParseErrors.fail("Color format not supported json");
            // This return is never reached, because fail always throws.
            return null;
        }
        ColorParseErrors.fail("Null json");
        return null;
    }
}
