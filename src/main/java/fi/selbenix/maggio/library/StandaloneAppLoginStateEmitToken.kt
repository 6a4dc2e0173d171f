/*
 * Suspending callable that emits the value wrapped at construction into the shared token flow.
 * That value may be null, and every call emits the same value.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class StandaloneAppLoginStateEmitToken(
    private val tokenFlow: MutableSharedFlow<String?>,
    private val token: Optional<String?>,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        return tokenFlow.emit(token.value)
    }
}
