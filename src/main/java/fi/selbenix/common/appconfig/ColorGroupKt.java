/*
 * Converts hex color strings written without '#' into the form Color.parseColor accepts. A
 * 6-character string gets a '#' prefix, and an 8-character string has its alpha moved from the end
 * to the front. Any other length logs a warning and gives opaque black.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonObject;

import fi.selbenix.common.Log;

public final class ColorGroupKt {
    public static final String getColorString(String str, JsonObject json) {
        // A missing key makes json.get return null, so this line throws NullPointerException.
        String asString = json.get(str).getAsString();
        return getColorString(asString);
    }

    public static final String getColorString(String str) {
        int length = str.length();
        // For example, "336699" becomes "#336699".
        if (length == 6) {
            return "#".concat(str);
        }
        if (length == 8) {
            // Move the trailing alpha to the front: RRGGBBAA -> #AARRGGBB
            CharSequence alpha = str.subSequence(length - 2, length);
            CharSequence rgb = str.subSequence(0, length - 2);
            StringBuilder builder = new StringBuilder();
            builder.append('#');
            builder.append((Object) alpha);
            builder.append((Object) rgb);
            return builder.toString();
        }
        Log.warn("color not supported = ".concat(str));
        // Input that already starts with '#', such as "#336699" with 7 characters, also ends up
        // here.
        return "#000000";
    }
}
