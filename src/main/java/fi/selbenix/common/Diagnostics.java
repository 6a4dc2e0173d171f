package fi.selbenix.common;

/**
 * Reports a state the code does not expect but can carry on from, such as a view used before it
 * was set up. The report goes to the error log; nothing is thrown.
 */
public final class Diagnostics {
    private Diagnostics() {
    }

    public static void report(String message) {
        Log.error(message);
    }
}
