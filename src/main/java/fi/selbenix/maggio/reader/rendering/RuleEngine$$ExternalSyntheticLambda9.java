/*
 * Delivers a Typeface to the onFontRetrieved method of a HintUtils instance when run, so the
 * delivery can be posted to whichever thread executes this Runnable.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Typeface;

import io.sentry.util.HintUtils;

public final class RuleEngine$$ExternalSyntheticLambda9 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object value;

    public RuleEngine$$ExternalSyntheticLambda9(Object target, int classId, Object value) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (classId) {
            // target must be a HintUtils and value a Typeface, or the casts below throw
            // ClassCastException. A null value passes the cast and reaches onFontRetrieved as
            // null.
            default:
                ((HintUtils) target).onFontRetrieved((Typeface) value);
                return;
        }
    }
}
