/*
 * Checked exception with no message or data of its own; it has only the default no-argument
 * constructor.
 */
package fi.selbenix.editions;

public final class InvalidPaginatorException extends Exception {
    public static final int $stable = 8;
}
