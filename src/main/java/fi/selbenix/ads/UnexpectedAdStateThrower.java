/*
 * Throws an IllegalStateException whose message is the given text followed by the object's string
 * form.
 */
package fi.selbenix.ads;

final class UnexpectedAdStateThrower {
    public static void fail(final Object obj, final String error) throws IllegalStateException {
        String errorMsg = error + obj;
        throw new IllegalStateException(errorMsg);
    }
}
