package fi.selbenix.ads

/**
 * A success or failure that Java callers can tell apart with instanceof, unlike Kotlin's Result.
 */
sealed class ResultCompat<out T> {
    data class Success<out T>(val value: T) : ResultCompat<T>()

    data class Failure<out T>(val exception: Throwable) : ResultCompat<T>()
}
