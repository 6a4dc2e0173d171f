package fi.selbenix.common.rx;

import fi.selbenix.common.Log;
import fi.selbenix.rxjava.exceptions.UndeliverableException;
import fi.selbenix.rxjava.plugins.RxJavaPlugins;

import java.io.IOException;

import kotlin.Unit;

public final class RxJavaUtils {

    /**
     * Install a default handler for undeliverable exceptions
     * <p>
     * Undeliverable exceptions are unwrapped to their cause. IOExceptions and InterruptedExceptions
     * are dropped. NullPointerExceptions and IllegalArgumentExceptions are passed to the current
     * thread's uncaught exception handler. Any other exception is logged as a warning.
     */

    public static final void setUndeliverableExceptionHandler() {
        // setErrorHandler throws if RxJavaPlugins has been locked down. The failure is ignored and
        // RxJava's default handling stays in place.
        try {
            RxJavaPlugins.setErrorHandler(throwable -> handleUndeliverableException(throwable));
        } catch (Throwable e) {
        }
    }

    private static final Unit handleUndeliverableException (Throwable throwable) {
        if (throwable instanceof UndeliverableException) {
            // RxJava wraps errors it could not deliver. The checks below look at the original
            // cause. A null cause matches none of them and falls through to the warning.
            throwable = throwable.getCause();
        }

        // Network failures and interruptions that arrive after disposal are expected, so they are
        // dropped without logging.
        if (throwable instanceof IOException) {
            return Unit.INSTANCE;
        }
        if ((throwable instanceof InterruptedException)) {
            return Unit.INSTANCE;
        }
        // These are passed to the thread's handler as if they were uncaught, not just logged. If
        // the thread has no handler they are dropped.
        if ((throwable instanceof NullPointerException) || (throwable instanceof IllegalArgumentException)) {
            Thread currentThread = Thread.currentThread();
            Thread.UncaughtExceptionHandler handler = currentThread.getUncaughtExceptionHandler();
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
            return Unit.INSTANCE;
        }

        Log.warn(throwable);
        return Unit.INSTANCE;
    }
}
