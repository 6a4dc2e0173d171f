/*
 * Fetches entitlements from a configured endpoint over HTTP, sending the stored token as a bearer
 * header and, for POST endpoints, the purchased products as a JSON body. Each refresh runs as a
 * coroutine in the given scope, and only one runs at a time. On success the result updates the
 * token gateway, the analytics data store and the ad data, and is then pushed to subscribers
 * through PublishSubjects. These subjects do not replay, so a late subscriber must read jwt,
 * adData or analyticsData to get the current state. A 401 with a logout header is reported on its
 * own stream.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class EntitlementsProvider(
    private val endpoint: EntitlementsEndpoint,
    private val downloadFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean,
    private val scope: CoroutineScope,
) {
    private val adDataPublisher = PublishSubject.create<Map<*, *>>()
    private val analyticsDataPublisher = PublishSubject.create<Map<String, Any>>()
    private val unauthorizedResponsePublisher = PublishSubject.create<Unit>()
    private val entitlementsUpdatePublisher = PublishSubject.create<EntitlementsUpdate>()
    /**
     * Holds the in-flight refresh job. It is set when a fetch is launched and reset to null by
     * that same coroutine after fetchEntitlements returns.
     */
    private var currentEntitlementsRefresh: Job? = null

    /**
     * Will not check locally if entitlements are expired
     */
    suspend fun forceRefreshEntitlements(): String? =
        suspendCoroutine { continuation ->
            refreshEntitlementsIgnoringExpiryWithCallback().subscribeBy {
                // Resumes with whatever token the gateway holds afterwards. It is unchanged if the
                // refresh failed, and null if entitlements were cleared for lack of credentials.
                continuation.resume(jwt)
            }
        }

    /**
     * Returns true only when this call launched a new refresh coroutine.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean = startNetworkUpdate(false)

    /**
     * Will not check locally if entitlements are expired
     */
    fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> =
        Single.create { startNetworkUpdate(true, it) }

    /**
     * Emits an empty ad map and a Success update with a null jwt, so subscribers observe a
     * logged-out state.
     */
    fun clearEntitlements() {
        entitlementsAnalyticsDataStore.analyticsData = null
        adData = null
        adDataPublisher.onNext(mapOf<Any, Any>())
        updateTokenAndNotifyListeners(null)
    }

    private fun startNetworkUpdate(
        ignoreExpiry: Boolean,
        callback: SingleEmitter<Unit>? = null,
    ): Boolean {
        // When ignoreExpiry is true, allowNetworkUpdate is skipped entirely, but the credential
        // and in-flight checks below still apply.
        if (!ignoreExpiry && !allowNetworkUpdate()) {
            return false
        }

        val token = tokenGateway.token
        // With a GET endpoint the products are dropped even when present, so a GET call without a
        // token falls into the clearing branch below.
        val purchasedProducts = purchasedProductsGateway.purchasedProducts
            // Purchased products are only sent with POST requests
            ?.takeIf { purchasedProducts -> !purchasedProducts.isEmpty() && endpoint.method == URLDownload.RequestMethod.POST }

        // With neither credential there is nothing to authenticate with, so local state is cleared
        // and the caller's Single succeeds immediately instead of erroring.
        if (token == null && purchasedProducts == null) {
            clearEntitlements()
            callback?.let { onSuccessIfNotDisposed(it, Unit) }
            return false
        }

        // Only one refresh runs at a time; while one is in flight, further calls return false and
        // their callback completes when the running refresh ends.
        val runningRefresh = currentEntitlementsRefresh
        if (runningRefresh != null) {
            callback?.let { cb ->
                launchWithOuterScope(scope) {
                    runningRefresh.join()
                    onSuccessIfNotDisposed(cb, Unit)
                }
            }
            return false
        }

        // The request uses the token and products captured above, even if the gateways change
        // while it is in flight.
        currentEntitlementsRefresh = launchWithOuterScope(scope) {
            fetchEntitlements(
                token,
                purchasedProducts
            )
            // Cleared before the callback fires, so a refresh started from the callback's
            // subscriber launches a new job instead of joining this finished one.
            currentEntitlementsRefresh = null

            callback?.let { onSuccessIfNotDisposed(it, Unit) }
        }

        return true
    }

    private suspend fun fetchEntitlements(
        currentToken: String?,
        purchasedProducts: InAppPurchaseDescriptions?
    ) {
        // The request body is attached only for POST endpoints.
        val request = UrlDownloadRequest(
            url = endpoint.url,
            method = endpoint.method,
            headers = mutableMapOf<String, String>().apply {
                put("Content-Type", "application/json")

                if (currentToken != null) {
                    put("Authorization", "Bearer $currentToken")
                }
            },
            bytesToUpload = purchasedProducts
                ?.takeIf { endpoint.method == URLDownload.RequestMethod.POST }
                ?.jsonRepresentation()
                ?.toByteArray(Charsets.UTF_8),
        )

        // Any thrown error, including a failed cast when the factory returns another response
        // type, becomes a null response and ends in the generic failure branch.
        val response = try {
            downloadFactory.makeMemory(request) as UrlDownloadResponse.Memory
        } catch (throwable: Throwable) {
            Log.warn(throwable)
            null
        }

        val result = when {
            response?.statusCode == 200 -> {
                try {
                    val responseString = String(response.bytes, Charsets.UTF_8)
                    // Gson returns null for an empty body, which is why the success handler treats
                    // the parsed response as nullable. A null response then clears the token, ad
                    // data and analytics data.
                    Result.success(gson.fromJson(responseString, EntitlementsResponse::class.java))
                } catch (exception: Exception) {
                    RichieErrorReporting.sendErrorReport(
                        "Entitlements parsing failed", "Extra info", mapOf(
                            "Response body" to String(response.bytes, Charsets.UTF_8),
                            "Exception message" to exception.message,
                            "Exception class" to exception.javaClass.name
                        )
                    )
                    Result.failure(exception)
                }
            }
            response?.statusCode == 401 -> {
                val logout = response.responseHeader("richie-logout")

                // The header is matched by substring, so any value containing the character 1
                // triggers the logout event. The 401 is reported as a failure either way.
                if (logout?.contains("1") == true) {
                    unauthorizedResponsePublisher.onNext(Unit)
                }

                Result.failure(Exception("HTTP 401 received"))
            }
            response?.statusCode == 413 -> run {
                // The header estimate counts only key and value characters. For example,
                // Content-Type plus application/json gives 12 + 16 = 28, with no separators or
                // bearer token counted if absent.
                val bodySize = request.bytesToUpload?.size?.toString() ?: "0"
                val headerSize = request.headers?.run {
                    keys.sumOf { it.length } + values.sumOf { it.length }
                }?.toString() ?: "0"

                RichieErrorReporting.sendErrorReport(
                    "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
                    "Response",
                    mapOf(
                        "Body size" to bodySize,
                        "Header size (estimate)" to headerSize
                    )
                )

                Result.failure(Exception("HTTP 413 received"))
            }
            response != null -> Result.failure(Exception("Non-200 response: ${response.statusCode}"))

            else -> Result.failure(Exception("Request failed with an exception"))
        }

        // Success writes all three stores before notifying, so update subscribers can read the new
        // jwt and analytics data through the getters.
        result
            .onSuccess { entitlementsResponse ->
                entitlementsAnalyticsDataStore.analyticsData =
                        entitlementsResponse?.analyticsData
                adData = entitlementsResponse?.adData
                adDataPublisher.onNext(entitlementsResponse?.adData ?: mapOf<Any, Any>())
                updateTokenAndNotifyListeners(entitlementsResponse?.token)
            }
            .onFailure { exception ->
                Log.warn(exception)
                // Failure leaves the stored token, ad data and analytics data untouched and only
                // emits an EntitlementsUpdate.Failure.
                notifyListenersOfError(exception as Exception)
            }
    }

    private fun updateTokenAndNotifyListeners(newToken: String?) {
        tokenGateway.token = newToken
        notifyListenersOfSuccess()
    }

    private fun notifyListenersOfError(exception: Exception) =
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Failure(exception))

    private fun notifyListenersOfSuccess() {
        // The token is read back from the gateway rather than passed in, so the emitted jwt is
        // whatever the gateway returns after the write.
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Success(jwt = tokenGateway.token))
        // Only entries with string keys are published
        analyticsData?.let {
            analyticsDataPublisher.onNext(
                it.entries.filter { entry -> entry.key is String }
                    .associate { entry -> entry.key as String to entry.value as Any }
            )
        }
    }

    /**
     * Failures are filtered out, and a null jwt becomes an empty Optional so that logout arrives
     * as a value.
     */
    val jwtObservable: Observable<Optional<String>> = entitlementsUpdatePublisher
        .filter { it is EntitlementsUpdate.Success }
        .map { Optional((it as? EntitlementsUpdate.Success)?.jwt) }

    val adDataObservable: Observable<Map<*, *>>
        get() = adDataPublisher

    val analyticsDataObservable: Observable<Map<String, Any>> = analyticsDataPublisher

    val unauthorizedResponseObservable: Observable<Unit> = unauthorizedResponsePublisher

    val entitlementsUpdate: Observable<EntitlementsUpdate> = entitlementsUpdatePublisher
    /**
     * Kept in memory only, whereas analytics data lives in the data store.
     */
    var adData: Map<*, *>? = null
        private set

    val analyticsData: Map<*, *>?
        get() = entitlementsAnalyticsDataStore.analyticsData

    val currentEntitlements: List<String>
        get() = jwt?.let { Jwt(it).entitlements } ?: emptyList()

    val jwt: String?
        get() = tokenGateway.token
}
