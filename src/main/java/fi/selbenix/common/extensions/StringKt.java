/*
 * String helpers for blank checks, URL-query encoding and taking leading or trailing characters.
 */
package fi.selbenix.common.extensions;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class StringKt {

    @SuppressWarnings("RedundantIfStatement")
    public static String ifNotNullOrBlank(String str) {
        if (str != null) {
            // Whitespace-only strings count as blank and yield null.
            if (!StringsKt.isBlank(str)) {
                return str;
            }
        }
        return null;
    }

    public static String encodeUrlQueryAllowed(String str) {
        // Uri.encode percent-encodes every character outside this set, so "a b" becomes "a%20b"
        // while separators such as & = ? / stay literal.
        final String allow = "!$&'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~";
        return Uri.encode(str, allow);
    }

    @SuppressWarnings("RedundantIfStatement")
    public static String ifNotNullOrBlank(String str, Function1<String, Unit> block) {
        if (str != null) {
            if (!StringsKt.isBlank(str)) {
                // The block runs only for a non-blank string, and before that string is returned.
                block.invoke(str);
                return str;
            }
        }

        return null;
    }

    public static String prefix(String str, int length) {
        // prefix("hello", 3) gives "hel", and a length past the end returns the whole string; a
        // negative length throws from substring.
        if (length <= str.length()) {
            return str.substring(0, length);
        } else {
            return str;
        }
    }

    public static String suffix(String str, int length) {
        if (length <= str.length()) {
            // suffix("hello", 3) starts at index 5 - 3 = 2 and gives "llo".
            return str.substring(str.length() - length, str.length());
        } else {
            return str;
        }
    }
}
