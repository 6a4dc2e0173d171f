package fi.selbenix.common.interfaces

/** A handle to work that can be canceled. */
interface Cancelable {
    val isCanceled: Boolean

    fun cancel()
}
