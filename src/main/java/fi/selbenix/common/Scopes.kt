package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** Coroutine scopes that live as long as the app. */
object Scopes {
    /** Runs on the main thread; a failed child does not cancel the others. */
    val main: CoroutineScope = MainScope()
}
