package fi.selbenix.maggio.library.n3k

import java.util.Locale

/**
 * What the standard functions read from the app.
 */
interface FunctionEnvironment {
    val locale: Locale

    fun isSignedIn(): Boolean
}
