/*
 * Wraps a ListAPICache and a string so that run() can later pass them to a static ListAPICache
 * method, on the thread that executes it.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.library.bookshelflist.ListAPICache;

public final class RuleEngine$$ExternalSyntheticLambda2 implements Runnable {
    public final int classId;
    public final Object target;
    public final String value;

    public RuleEngine$$ExternalSyntheticLambda2(int classId, Object target, String value) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Only a default branch exists, so classId never alters the call.
        switch (classId) {
            default:
                ListAPICache.$r8$lambda$xHkm1FK3JwrGckgsJpz3PLOSKS8((ListAPICache) target, value);
                return;
        }
    }
}
