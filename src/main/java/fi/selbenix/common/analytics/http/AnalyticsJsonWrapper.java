/*
 * Wraps one value so that its string form is JSON text for template rendering. Mustache lambdas
 * pass through untouched, and strings are JSON-escaped with their outer quotes removed.
 */
package fi.selbenix.common.analytics.http;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.samskivert.mustache.Mustache;

import kotlin.text.StringsKt;

public final class AnalyticsJsonWrapper {
    private final Gson gson;
    private final Object obj;

    public AnalyticsJsonWrapper(@Nullable Object obj) {
        this.obj = obj;
        this.gson = new Gson();
    }

    private final Object toJson(Object it) {
        Object content;
        if (it == null) {
            return null;
        }
        if (it instanceof Mustache.Lambda) {
            return it;
        }
        if (it instanceof String) {
            String json = gson.toJson(it);
            // Stripping the quotes lets the escaped text sit inside a quoted template field: He
            // said "hi" becomes He said \"hi\" rather than a second quoted string.
            content = StringsKt.removePrefix(StringsKt.removeSuffix(json, "\""), "\"");
        } else if (it instanceof Object && it.getClass().isPrimitive()) {
            content = it;
        } else {
            content = gson.toJson(it);
        }
        return content;
    }

    @Override
    public String toString() {
        return String.valueOf(toJson(obj));
    }
}
