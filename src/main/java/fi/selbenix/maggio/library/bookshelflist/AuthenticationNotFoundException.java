/*
 * Checked exception that ListApi throws when no usable JWT exists.
 */
package fi.selbenix.maggio.library.bookshelflist;

public final class AuthenticationNotFoundException extends Exception {
  public AuthenticationNotFoundException() {
    super("Auth token not found");
  }
}
