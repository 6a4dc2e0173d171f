/*
 * Fetches an edition's DownloadInfo from a JSON endpoint built from the base URL and the edition
 * id, and retries once with a new token when the backend rejects the credentials. The overload
 * that takes a bearer token makes the request and maps credential errors to a token RequestReason.
 * The overload that takes a reason asks the TokenProvider for a token and calls the first one. The
 * isFinalAttempt flag passed between them allows exactly one retry: true permits it, and the retry
 * runs with false.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.TokenProviderKt
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import java.net.URL
import java.util.UUID

/**
 * A class responsible for obtaining Edition download info from backend API.
 */
internal class DownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    editionVariant: List<String> = listOf("m2021") // Add new variants here
) : EditionsDownloadInfoProvider {

    /**
     * Comma-joined list sent as accepted_variants on every request; with the default it is just
     * m2021.
     */
    private val variants = editionVariant.joinToString(",")

    /**
     * Permit the user to user entitlements from JWT.
     */
    private fun fetchDownloadInfoWithJwt(
        editionId: String,
        bearerToken: String?,
        isFinalAttempt: Boolean
    ): Single<DownloadInfo> {
        // Only expired, forbidden or missing credentials lead to a retry; Unknown, Network,
        // InvalidEntitlements and any other error pass through unchanged.
        return downloadInfo(editionId, bearerToken).onErrorResumeNext { error ->
            when (error) {
                is DownloadInfoException.EntitlementsExpired -> {
                    retryIfPossible(
                        isFinalAttempt,
                        editionId,
                        error,
                        TokenProvider.RequestReason.NoAccess
                    )
                }
                is DownloadInfoException.NoEntitlements -> {
                    // The reason carries the edition UUID, or null when editionId is not a valid
                    // UUID string.
                    retryIfPossible(
                        isFinalAttempt,
                        editionId,
                        error,
                        TokenProvider.RequestReason.NoEntitlements(extractUuid(editionId))
                    )
                }
                is DownloadInfoException.NoToken -> {
                    retryIfPossible(
                        isFinalAttempt,
                        editionId,
                        error,
                        TokenProvider.RequestReason.NoToken()
                    )
                }
                else -> {
                    Single.error(error)
                }
            }
        }
    }

    /**
     * Actual request for DownloadInfo
     *
     * @param editionId UUID of the edition to download
     * @param bearerToken edition token to use for download, if needed
     */
    private fun downloadInfo(editionId: String, bearerToken: String? = null): Single<DownloadInfo> {
        // Work starts on subscription: the path is the base URL plus '<editionId>.json' with the
        // accepted_variants query, and the result is emitted from the download listener.
        return Single.create { emitter: SingleEmitter<DownloadInfo> ->

            val editionURL = URL(
                url.toAndroidUri()
                    .buildUpon()
                    .appendPath("$editionId.json")
                    .appendQueryParameter("accepted_variants", variants)
                    .build()
                    .toString()
            )

            val urlDownload =
                appdataNetworking.downloadToMemory(editionURL)

            // With a null token, setBearerToken is skipped; the 400 branch below reports NoToken
            // only when the request has no Authorization header.
            bearerToken?.let { urlDownload.setBearerToken(it) }

            urlDownload.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                    // A null response body means Network whatever the status. Otherwise any 2xx
                    // code goes to the parser, e.g. 204 because 204 / 100 == 2, and its outcomes
                    // map to success, Unknown or InvalidEntitlements.
                    download.responseAsUTF8String?.let { utf8String ->
                        if (download.getHttpStatusCode() / 100 == 2) {
                            when (val result = DownloadInfoParser.parse(utf8String)) {
                                is DownloadInfoParser.Result.Ok -> onSuccessIfNotDisposed(emitter, result.downloadInfo)
                                is DownloadInfoParser.Result.ParsingFailed -> onErrorIfNotDisposed(emitter, DownloadInfoException.Unknown)
                                is DownloadInfoParser.Result.InvalidEntitlement -> onErrorIfNotDisposed(emitter, 
                                    DownloadInfoException.InvalidEntitlements
                                )
                            }
                        } else if (download.getHttpStatusCode() == 401) {
                            // JWT is outdated
                            onErrorIfNotDisposed(emitter, DownloadInfoException.EntitlementsExpired)
                        } else if (download.getHttpStatusCode() == 403) {
                            // JWT is fine, but account has no access to edition
                            onErrorIfNotDisposed(emitter, DownloadInfoException.NoEntitlements)
                        } else if (download.getHttpStatusCode() == 400 && urlDownload.getRequestHeader("Authorization") == null) {
                            // The backend returns 400 if the 'Authorization' header has no value.
                            onErrorIfNotDisposed(emitter, DownloadInfoException.NoToken)
                        } else {
                            // Any other error
                            onErrorIfNotDisposed(emitter, DownloadInfoException.Unknown)
                        }
                    } ?: run {
                        onErrorIfNotDisposed(emitter, DownloadInfoException.Network)
                    }
                }
            })

            appdataNetworking.queueDownload(urlDownload, prioritize = true)
        }
    }

    /**
     * Permit the user to retrieve passes from JWT.
     */
    private fun fetchDownloadInfoWithJwt(
        editionId: String,
        requestReason: TokenProvider.RequestReason,
        isFinalAttempt: Boolean
    ): Single<DownloadInfo> {
        // The token is requested as an edition-download trigger; a null token ends the chain with
        // NoToken rather than sending a request without credentials.
        return TokenProviderKt.token(
            tokenProvider,
            requestReason,
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ).flatMap { (token) ->
            token?.let { fetchDownloadInfoWithJwt(editionId, it, isFinalAttempt) } ?: run {
                Single.error(DownloadInfoException.NoToken)
            }
        }
    }

    /**
     * Logs and returns null for an id that is not a UUID, so callers can still build a
     * RequestReason.
     */
    private fun extractUuid(editionId: String): UUID? {
        return try {
            UUID.fromString(editionId)
        } catch (ignored: Throwable) {
            Log.warn(ignored)
            null
        }
    }

    private fun retryIfPossible(
        isFinalAttempt: Boolean,
        editionId: String,
        orThrow: Throwable,
        requestReason: TokenProvider.RequestReason
    ): Single<DownloadInfo> {
        // When the flag is true, a new token is fetched for the given reason and the request is
        // repeated with the flag cleared, so a second credential error is returned as is.
        return if (isFinalAttempt) {
            fetchDownloadInfoWithJwt(editionId, requestReason, false)
        } else {
            Single.error(orThrow)
        }
    }

    override fun downloadInfo(
        editionId: String,
        reauthenticateIfNeeded: Boolean
    ): Single<DownloadInfo> {
        return if (reauthenticateIfNeeded) {
            // The first attempt goes out without a bearer token; a token is fetched only after a
            // credential error.
            fetchDownloadInfoWithJwt(editionId, null as String?, true)
        } else {
            // Here a token is fetched before the first request, and the retry flag is still set,
            // so a credential error gets one more token request and attempt.
            fetchDownloadInfoWithJwt(
                editionId,
                TokenProvider.RequestReason.NoToken(extractUuid(editionId)),
                true
            )
        }
    }
}
