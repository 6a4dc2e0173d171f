/*
 * Unchecked generic casts. The cast to T is erased, so a wrong type fails with ClassCastException
 * only where the caller uses the result.
 */
package fi.selbenix.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UnsafeCastKt {
    @NotNull
    @SuppressWarnings("unchecked")
    public static final <T> T unsafeCast(@NotNull Object thisRef) {
        // A null argument throws NullPointerException here.
        thisRef.getClass();
        return (T) thisRef;
    }

    @Nullable
    public static final <T> T safeUncheckedCast(@Nullable Object thisRef) {
        // Null passes through as null.
        if (thisRef != null) {
            return UnsafeCastKt.<T>unsafeCast(thisRef);
        } else {
            return null;
        }
    }
}
