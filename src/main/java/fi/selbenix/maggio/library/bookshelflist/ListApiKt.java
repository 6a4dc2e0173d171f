/*
 * Declares an empty final class with no members or behavior.
 */
package fi.selbenix.maggio.library.bookshelflist;

public final class ListApiKt {}
