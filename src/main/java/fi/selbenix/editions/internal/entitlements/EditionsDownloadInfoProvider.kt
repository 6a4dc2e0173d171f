package fi.selbenix.editions.internal.entitlements

import fi.selbenix.rxjava.Single

/**
 * Fetches the download info (archive and metadata URLs, versions and keys) of one edition.
 */
internal interface EditionsDownloadInfoProvider {
    /**
     * @param reauthenticateIfNeeded true: try without a token first and ask for one only when the
     * backend refuses; false: ask for a token before the first request.
     */
    fun downloadInfo(editionId: String, reauthenticateIfNeeded: Boolean): Single<DownloadInfo>
}
