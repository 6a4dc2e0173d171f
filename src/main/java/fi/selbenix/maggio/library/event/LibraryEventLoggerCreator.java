/*
 * Builds one analytics logger by reflection from a class that must have a no-argument constructor.
 * It calls onCreate with the context and returns the logger.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import fi.selbenix.common.analytics.LibraryEventLogger;

import java.lang.reflect.InvocationTargetException;

public final class LibraryEventLoggerCreator {

    public static final LibraryEventLogger initializeEventLogger(Context context, Class<?> klass)
            throws InstantiationException, IllegalAccessException {
        try {
            LibraryEventLogger newInstance = (LibraryEventLogger) klass.getDeclaredConstructor(null).newInstance(null);
            newInstance.onCreate(context);
            return newInstance;
        } catch (NoSuchMethodException | InvocationTargetException e) {
            // These two checked exceptions leave the method undeclared, so callers have to catch
            // Exception to handle them. A class that is not a LibraryEventLogger fails at the cast
            // with ClassCastException.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
