/*
 * Throws Gson's JsonParseException with the given message and never returns normally.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonParseException;

public final class ColorParseErrors {
    public static void fail(String message) {
        throw new JsonParseException(message);
    }
}
