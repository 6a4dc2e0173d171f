/*
 * Exposes two static accessors over the EditionsReader singleton: one returns its reader
 * configuration directly, the other obtains its bookmarks gateway through reflection.
 */
package fi.selbenix.editions.reader.editions;

import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;

import java.lang.reflect.Method;

public final class EditionsReaderControllerKt {
    public static final EditionsReaderConfiguration getConfiguration() {
        EditionsReaderConfiguration editionsReaderConfiguration = EditionsReader.getInstance().getEditionsReaderConfiguration();
        return editionsReaderConfiguration;
    }

    public static final BookmarksGateway getBookmarksGateway() {
        try {
            // The getter is looked up by name and made accessible, so it can be called even if not
            // public; any lookup or invocation exception is caught and yields null.
            Method declaredMethod = EditionsReader.class.getDeclaredMethod("getBookmarksGateway", new Class[0]);
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke(EditionsReader.getInstance(), new Object[0]);
            // A result of another type, or null, also gives null, so callers must handle null.
            if (invoke instanceof BookmarksGateway) {
                return (BookmarksGateway) invoke;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
