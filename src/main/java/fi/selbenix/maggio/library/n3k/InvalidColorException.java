/*
 * Checked exception built from any non-null value; the value is neither stored nor used.
 */
package fi.selbenix.maggio.library.n3k;

final class InvalidColorException extends Exception {
    public InvalidColorException(Object obj) {
        obj.getClass();
    }
}
