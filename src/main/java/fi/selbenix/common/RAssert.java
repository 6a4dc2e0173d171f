/*
 * Soft assertions. When a condition is false, it either throws AssertionError (hard assertions
 * on), or logs an error, prints the stack through DebugUtils and, where a callback is given, runs
 * it and lets execution continue. The hard-assertion switch is one static flag shared by every
 * caller.
 */
package fi.selbenix.common;

import kotlin.jvm.functions.Function0;

public final class RAssert {
	private static boolean hardAssertionsEnabled;
	public static final RAssert INSTANCE = new RAssert();

	public final void assert__2(boolean value, Function0 unexpectedCompletion) {
		// getClass() throws NullPointerException for a null callback even when value is true.
		unexpectedCompletion.getClass();
		if (!value) {
			if (!getHardAssertionsEnabled()) {
				Log.error(() -> "Assertion failure!");
				DebugUtils.printStackTrace(2);
				unexpectedCompletion.invoke();
			} else {
				throw new AssertionError("Assertion failure!");
			}
		}
	}

	public final void assert_(boolean value) {
		if (!value) {
			if (!getHardAssertionsEnabled()) {
				Log.error(() -> "Assertion failure!");
				DebugUtils.printStackTrace(2);
				return;
			}
			throw new AssertionError("Assertion failure!");
		}
	}

	/**
	 * An unconditional failure that behaves like assert__2 called with a false value.
	 */
	public final void fail(Function0 unexpectedCompletion) {
		unexpectedCompletion.getClass();
		if (!getHardAssertionsEnabled()) {
			Log.error(() -> "Assertion failure!");
			DebugUtils.printStackTrace(2);
			unexpectedCompletion.invoke();
		} else {
			throw new AssertionError("Assertion failure!");
		}
	}

	public final boolean getHardAssertionsEnabled() {
		return hardAssertionsEnabled;
	}

	public final void setHardAssertionsEnabled(boolean hardAssertionsEnabled) {
		RAssert.hardAssertionsEnabled = hardAssertionsEnabled;
	}

	private RAssert() {
	}
}
