/*
 * Defers passing a ListAPICache and a SingleEmitter to a static ListAPICache method until this
 * Runnable is run, on whatever thread runs it.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.library.bookshelflist.ListAPICache;
import fi.selbenix.rxjava.SingleEmitter;

public final class RuleEngine$$ExternalSyntheticLambda14 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object value;

    public RuleEngine$$ExternalSyntheticLambda14(Object target, int classId, Object value) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (classId) {
            default:
                // The casts happen here, so mistyped constructor arguments fail with
                // ClassCastException when run, not when the object is built.
                ListAPICache.$r8$lambda$K5Futd6_lzjql4mMM5l5J_HQr5A((ListAPICache) target, (SingleEmitter) value);
                return;
        }
    }
}
