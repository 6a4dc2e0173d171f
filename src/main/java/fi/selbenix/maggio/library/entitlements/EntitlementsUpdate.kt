/*
 * Outcome of an entitlements update: a possibly null JWT on success, or a possibly null error.
 */
package fi.selbenix.maggio.library.entitlements

sealed class EntitlementsUpdate {
    data class Success(val jwt: String?) : EntitlementsUpdate()
    data class Failure(val error: Throwable?) : EntitlementsUpdate()
}
