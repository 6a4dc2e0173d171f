/*
 * A closed set of download-info failure kinds as singleton exceptions, so a when over them can be
 * exhaustive without an else branch.
 */
package fi.selbenix.editions

sealed class DownloadInfoException : Exception() {
    data object NoEntitlements : DownloadInfoException()
    data object EntitlementsExpired : DownloadInfoException()
    data object InvalidEntitlements : DownloadInfoException()
    data object NoToken : DownloadInfoException()
    data object Network : DownloadInfoException()
    data object Unknown : DownloadInfoException()
}
