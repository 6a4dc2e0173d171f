/*
 * Gson deserializer that turns a JSON color string into an Android color int, so that "ff0000"
 * parses the same as "#ff0000".
 */
package fi.selbenix.maggio.library.io;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;

import kotlin.text.StringsKt;

public final class ColorIntDeserializer implements JsonDeserializer<Integer> {
    public static final int $stable = 0;

    @Override
    public Integer deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Any failure, such as an unknown color format or an element that is not a primitive, is
        // logged as a warning and yields null, so the rest of the parse continues.
        try {
            String asString = jsonElement.getAsString();
            // Colors may be given without the leading '#'
            if (!StringsKt.startsWith(asString, "#", false)) {
                asString = "#" + asString;
            }
            return Integer.valueOf(Color.parseColor(asString));
        } catch (Throwable throwable) {
            Log.warn(throwable);
            return null;
        }
    }
}
