/*
 * Static logging front end. Every public overload funnels into one of the log methods. Those
 * methods drop a message whose level number exceeds the global threshold, then hand it to
 * performLog. performLog finds the caller's class, method and line on the current stack, adds the
 * thread name and any throwable's stack trace, and writes the line either to standard output or to
 * Android logcat under one tag. The threshold and output mode are mutable static fields shared by
 * every thread, so changing them affects all callers at once.
 */
package fi.selbenix.common;

import io.sentry.android.core.SentryLogcatAdapter;

public class Log {

	private static final String TAG = "RICHIE";

	/**
	 * When true, performLog prints to standard output, prefixed with the level name, instead of
	 * writing to logcat.
	 */
	public static boolean useDefaultJavaLogging = false;
	/**
	 * A message is kept only if its level number is at most this value. With the default WARN (3),
	 * ERROR (2) and WARN pass, while INFO (4), DEBUG and VERBOSE are dropped.
	 */
	public static int level = Level.WARN;

	public static void error(Throwable throwable) {
		log(Level.ERROR, null, throwable);
	}

	public static void error(String format, Throwable throwable) {
		log(Level.ERROR, format, throwable);
	}

	public static void error(LogMessage message) {
		log(Level.ERROR, message);
	}

	public static void info(String text) {
		log(Level.INFO, text, null);
	}

	public static void verbose(String text) {
		log(Level.VERBOSE, text, null);
	}

	public static void warn(String text) {
		log(Level.WARN, text, null);
	}

	public static void info(LogMessage message) {
		log(Level.INFO, message);
	}

	public static void verbose(LogMessage message) {
		log(Level.VERBOSE, message);
	}

	public static void warn(String format, Throwable throwable) {
		log(Level.WARN, format, throwable);
	}

	public static void debug(String text) {
		log(Level.DEBUG, text, null);
	}

	public static void warn(Throwable throwable) {
		log(Level.WARN, null, throwable);
	}

	public static void debug(Throwable throwable) {
		log(Level.DEBUG, null, throwable);
	}

	public static void warn(LogMessage message) {
		log(Level.WARN, message);
	}

	public static void debug(LogMessage message) {
		log(Level.DEBUG, message);
	}

	/**
	 * callerDepth adds that many frames to the stack index used in performLog, for callers that
	 * reach this method through helpers of their own.
	 */
	public static void log(int level, String text, Throwable throwable, int callerDepth) {

		// A call with neither text nor throwable still logs the placeholder (null) rather than an
		// empty message.
		if (text == null && throwable == null) {
			text = "(null)";
		}

		if (level > Log.level) {
			return;
		}

		performLog(level, text, throwable, callerDepth);
	}

	// Does not delegate, so that performLog sees the same stack depth as from the other overload
	public static void log(int level, String text, Throwable throwable) {

		if (text == null && throwable == null) {
			text = "(null)";
		}

		if (level > Log.level) {
			return;
		}

		performLog(level, text, throwable, 0);
	}

	public static void debug(String format, Object... args) {
		// The level is checked before String.format, so a suppressed debug call does no
		// formatting.
		if (isDebug()) {
			log(Level.DEBUG, String.format(format, args), null);
		}
	}

	public static void error(String text) {
		log(Level.ERROR, text, null);
	}

	private static String getLevelDescription(int level) {
		switch (level) {
			case Level.DEBUG:
				return "DEBUG";
			case Level.INFO:
				return "INFO";
			case Level.WARN:
				return "WARN";
			case Level.ERROR:
				return "ERROR";
			case Level.VERBOSE:
				return "VERBOSE";
			default:
				return "UNKNOWN";
		}
	}

	public static void info(String format, Object... args) {
		if (level >= Level.INFO) { //avoid wasting CPU by formatting message explicitly
			log(Level.INFO, String.format(format, args), null);
		}
	}

	public static boolean isDebug() {
		return level >= Level.DEBUG;
	}

	public static boolean isVerbose() {
		return level >= Level.VERBOSE;
	}

	private static void log(int level, LogMessage message) {
		// The LogMessage supplier runs only after the level check, so an expensive message is
		// never built when its level is filtered out; a null supplier is ignored silently.
		if (message == null || level > Log.level) {
			return;
		}

		performLog(level, message.message(), null, 0);
	}

	private static void performLog(int level, String text, Throwable throwable, int callerDepth) {
		// Skips the frames of the logging calls themselves to reach the original caller
		final StackTraceElement caller = Thread.currentThread().getStackTrace()[5 + callerDepth];
		final String className = caller.getClassName();
		final String methodName = caller.getMethodName();
		final int callerLine = caller.getLineNumber();
		final String threadName = Thread.currentThread().getName();

		final String location = "[" + className + "." + methodName + ":" + callerLine + " (" + threadName + ")]";
		if (throwable != null) {
			String stackTrace;
			try {
				// If getStackTraceString throws a RuntimeException, only the throwable's toString
				// is kept, without its frames.
				stackTrace = android.util.Log.getStackTraceString(throwable);
			} catch (RuntimeException e) {
				stackTrace = throwable.toString();
			}

			// A throwable-only call logs just the trace; with text the result is "text, trace".
			if (text == null) {
				text = stackTrace;
			} else {
				text = text + ", " + stackTrace;
			}
		}

		text = location + " " + text;

		if (useDefaultJavaLogging) {
			System.out.println(getLevelDescription(level) + " " + text);
		} else {
			// ERROR and WARN go through Sentry's logcat adapter and the other levels go straight
			// to android.util.Log. A level number outside these five that passes the threshold
			// writes nothing here.
			switch (level) {
				case Level.ERROR:
					SentryLogcatAdapter.e(TAG, text);
					break;
				case Level.WARN:
					SentryLogcatAdapter.w(TAG, text);
					break;
				case Level.INFO:
					android.util.Log.i(TAG, text);
					break;
				case Level.DEBUG:
					android.util.Log.d(TAG, text);
					break;
				case Level.VERBOSE:
					android.util.Log.v(TAG, text);
					break;
			}
		}
	}

	public static void verbose(String format, Object... args) {
		if (level >= Level.VERBOSE) { //avoid wasting CPU by formatting message explicitly
			log(Level.VERBOSE, String.format(format, args), null);
		}
	}

	public static void warn(String format, Object... args) {
		if (level >= Level.WARN) {
			log(Level.WARN, String.format(format, args), null);
		}
	}

	/**
	 * Lower numbers are more severe; the threshold test in log depends on this ordering.
	 */
	public @interface Level {
		public static final int ERROR = 2;
		public static final int WARN = 3;
		public static final int INFO = 4;
		public static final int DEBUG = 5;
		public static final int VERBOSE = 6;
	}

	public interface LogMessage { String message(); }
}
