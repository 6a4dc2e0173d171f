package fi.selbenix.editions

/**
 * Marks an API that hosts should not call directly: the SDK entry builds and initialises
 * [Editions] itself.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION)
annotation class DiscouragedApi
