package fi.selbenix.maggio.library.editions

/**
 * Told once a request shown to the user on behalf of an edition or a deep link (a paywall or a
 * sign-in view) has ended; [requestCompleted] gets true when the request succeeded.
 */
fun interface RequestCompletable {
    fun requestCompleted(success: Boolean)
}
