/*
 * Null-guard helpers over two to four values: allLet calls the function only when every argument
 * is non-null, and allLetTuple bundles the values into a Pair, Triple or Tuple4. Both return null
 * as soon as any argument is null.
 */
package fi.selbenix.common.utils;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class LetsKt {

    public static final <T1, T2, T3, R> R allLet(T1 t1, T2 t2, T3 t3, Function3<? super T1, ? super T2, ? super T3, ? extends R> function3) {
        // Dereferencing the function first makes a null function throw even when an argument is
        // null.
        function3.getClass();
        if (t1 == null || t2 == null || t3 == null) {
            return null;
        }
        // A null result from the function is returned as is, so callers can't tell it from a
        // missing argument.
        return function3.invoke(t1, t2, t3);
    }

    public static final <T1, T2, R> R allLet(T1 t1, T2 t2, Function2<? super T1, ? super T2, ? extends R> function2) {
        function2.getClass();
        if (t1 == null || t2 == null) {
            return null;
        }
        return function2.invoke(t1, t2);
    }

    public static final <T1, T2, T3, T4, R> R allLet(T1 t1, T2 t2, T3 t3, T4 t4, Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> function4) {
        function4.getClass();
        if (t1 == null || t2 == null || t3 == null || t4 == null) {
            return null;
        }
        return function4.invoke(t1, t2, t3, t4);
    }

    /**
     * Example: allLetTuple(1, 2, null, 4) returns null, while allLetTuple(1, 2, 3, 4) returns a
     * Tuple4 holding all four.
     */
    public static final <T1, T2, T3, T4> Tuple4<T1, T2, T3, T4> allLetTuple(T1 t1, T2 t2, T3 t3, T4 t4) {
        if (t1 == null || t2 == null || t3 == null || t4 == null) {
            return null;
        }
        return new Tuple4<>(t1, t2, t3, t4);
    }

    public static final <T1, T2> Pair<T1, T2> allLetTuple(T1 t1, T2 t2) {
        if (t1 == null || t2 == null) {
            return null;
        }
        return new Pair<>(t1, t2);
    }

    public static final <T1, T2, T3> Triple<T1, T2, T3> allLetTuple(T1 t1, T2 t2, T3 t3) {
        if (t1 == null || t2 == null || t3 == null) {
            return null;
        }
        return new Triple<>(t1, t2, t3);
    }
}
