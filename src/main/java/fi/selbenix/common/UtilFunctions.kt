/*
 * Runs a block and returns its result. Any Throwable gives null instead, and it is logged unless
 * logErrors is false.
 */
package fi.selbenix.common

public inline fun <T> tryCatch(
    logErrors: Boolean = true,
    function: () -> T,
): T? {
    try {
        return function()
    } catch (err: Throwable) {
        if (logErrors) {
            Log.warn(err)
        }
    }
    return null
}
