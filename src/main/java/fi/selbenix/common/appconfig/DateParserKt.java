/*
 * Tries each DateFormat in list order and returns the first non-null parse result. Parse
 * exceptions from a format are swallowed and the next format is tried. A warning is logged when a
 * format other than the first succeeds, and null is returned when the list is empty or every
 * format fails.
 */
package fi.selbenix.common.appconfig;

import fi.selbenix.common.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DateParserKt {
    public static final Date parseDate(List<? extends DateFormat> list, String str) {
        Iterator<? extends DateFormat> it = list.iterator();
        int index = 0;
        while (it.hasNext()) {
            DateFormat dateFormat = it.next();
            int nextIndex = index + 1;
            // The index goes negative only after int overflow, and throwIndexOverflow then throws.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            Date date = null;
            try {
                date = dateFormat.parse(str);
            } catch (Throwable th) {
                // Fall through to the next formatter
            }
            if (date == null) {
                index = nextIndex;
            } else {
                // For example, if only the second format parses the string, the index is 1 and the
                // log reads "Formatter index: 1".
                if (index > 0) {
                    // Copied into an effectively final local so that the lambda can capture it.
                    int usedIndex = index;
                    Log.warn(() -> "Fallback formatter used! Formatter index: " + usedIndex);
                }
                return date;
            }
        }
        return null;
    }
}
