package fi.selbenix.maggio.library.n3k

/**
 * Expression functions: they get their arguments evaluated.
 */
interface AnyFunc {
    @Throws(RunError::class)
    fun run(parameters: List<Any?>): Any?
}
