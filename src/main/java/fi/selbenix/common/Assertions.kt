package fi.selbenix.common

import android.os.Looper

/**
 * Checks of the app's own invariants. A failure goes through [RAssert]: logged with a stack trace,
 * or thrown as an AssertionError when hard assertions are enabled.
 */
object Assertions {
    @JvmStatic
    fun assertTrue(value: Boolean) {
        RAssert.INSTANCE.assert_(value)
    }

    /** Reports a state that must not occur, described by [message]. */
    @JvmStatic
    fun assertFalse(message: String) {
        fail(message)
    }

    @JvmStatic
    fun fail(message: String) {
        Log.error(message)
        RAssert.INSTANCE.assert_(false)
    }

    @JvmStatic
    fun checkNotNull(value: Any?) {
        assertTrue(value != null)
    }

    @JvmStatic
    fun assertMainThread() {
        assertTrue(Looper.myLooper() == Looper.getMainLooper())
    }

    @JvmStatic
    fun assertNotMainThread() {
        assertTrue(Looper.myLooper() != Looper.getMainLooper())
    }
}
