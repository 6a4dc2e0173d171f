/*
 * Builds the ad manager, book library controller and Editions for one app identifier, creating
 * each once and sharing it through a cached Deferred. Each of the private job fields is read at
 * the start of its accessor and filled with a job started by asyncWithOuterScope in Scopes.main.
 * Data flows from the app config download into createAdManager. The ad manager then feeds
 * createEditions and books(), and books() also tries editions(). When a job fails, its field is
 * reset to null, so the next call starts a new attempt instead of re-awaiting the failure.
 */
package fi.selbenix

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.ConfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** NOT PUBLIC API */
internal class SdkFactory constructor(
    public val richieAppIdentifier: String,
    context: Context,
    private val storageLocation: StorageOption = StorageOption.INTERNAL
) {
    /**
     * The application context is kept so the long-lived objects built here don't hold on to a
     * shorter-lived context passed by the caller.
     */
    private val context: Context = context.applicationContext
    /**
     * The same preferences back both configStore and appconfigDownload, and the downloaded config
     * is read back through configStore.
     */
    private val preferences: SharedPreferences =
        this.context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)
    val configStore = ConfigStore(AdsConfig.serializer(), preferences)
    private val appdataNetworking = AppdataNetworkingImpl(this.context)
    private val appconfigDownload = AppconfigDownload(
        UrlProvider.INSTANCE.appConfigUrl(this.context, richieAppIdentifier),
        appdataNetworking,
        appdataNetworking,
        configStore,
        preferences,
        NetworkStateProvider(this.context)
    )


    /**
     * Each field is null until its first call, holds the running or finished job afterwards, and
     * is reset to null when that job fails.
     */
    private var appconfigDownloadJob: Deferred<SdkConfig>? = null
    private var adsJob: Deferred<AdManager>? = null
    private var booksJob: Deferred<BookLibraryController>? = null
    private var editionsInitJob: Deferred<Editions>? = null
    /**
     * If a download job exists, its result or failure is returned. Otherwise a new download is
     * started and cached.
     */
    private suspend fun appconfig(): SdkConfig {
        appconfigDownloadJob?.let { return it.await() }
        val job = asyncWithOuterScope(Scopes.main) {
            // This turns the callback-based download into a suspending call. The callback's
            // argument is ignored, and success means only that configStore.config is non-null when
            // the callback runs.
            suspendCoroutine { continuation ->
                appconfigDownload.download { _ ->
                    val config = configStore.config
                    if (config == null) {
                        // The field is cleared before resuming with the error, so the next
                        // appconfig() call downloads again.
                        appconfigDownloadJob = null
                        continuation.resumeWithException(Exception("Could not get appconfig"))
                        return@download
                    }
                    continuation.resume(config)
                }
            }
        }
        appconfigDownloadJob = job
        return job.await()
    }

    /**
     * Requires adsIdentifier from the config. A null value throws here, and adManager() then
     * clears adsJob.
     */
    private fun createAdManager(config: SdkConfig): AdManager {
        val richieAppIdentifier = config.adsIdentifier.let {
            it ?: throw Exception("Richie app identifier not found in config")
        }
        val adManager = InternalAccessor.createAdManager(
            context,
            richieAppIdentifier,
            storageLocation,
            appdataNetworking
        )
        // Slot ads are switched on before the manager is returned, so every caller gets it with
        // this setting already applied.
        InternalAccessor.setUsesSlotAdsInternal(adManager)
        return adManager
    }

    /**
     * Builds an Editions and suspends until its callback-based initialize reports a result. A
     * false result becomes an exception and clears editionsInitJob.
     */
    private suspend fun createEditions(
        adManager: AdManager,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        editionsConfiguration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {
        val editions = Editions(
            appId = richieAppIdentifier,
            provider = tokenProvider,
            analyticsListener = analyticsListener,
            context = context,
            manager = adManager,
            configuration = editionsConfiguration,
            networking = appdataNetworking,

            bookmarksGateway = bookmarksGateway
        )
        val job = asyncWithOuterScope(Scopes.main) {
            suspendCoroutine { continuation ->
                editions.initialize { success ->
                    if (!success) {
                        editionsInitJob = null
                        continuation.resumeWithException(Exception("Could not initialize Editions"))
                        return@initialize
                    }
                    continuation.resume(editions)
                }
            }
        }
        // This field is also assigned by editions() with its own outer job.
        editionsInitJob = job
        return job.await()
    }

    /**
     * Chains appconfig() into createAdManager(). Any Exception clears adsJob and is rethrown, so
     * every awaiting caller sees the failure and a later call can retry.
     */
    suspend fun adManager(): AdManager {
        adsJob?.let { return it.await() }
        val job = asyncWithOuterScope(Scopes.main) {
            try {
                createAdManager(appconfig())
            } catch (ex: Exception) {
                adsJob = null
                throw ex
            }
        }
        adsJob = job
        return job.await()
    }

    /**
     * The result is cached for the factory's lifetime. If a first call succeeds, a second call
     * with different providers or compositions still returns the first controller unchanged.
     */
    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        editionsConfiguration: EditionsConfiguration,
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        booksAnalyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = listOf(),
        enableSyncByDefault: Boolean
    ): BookLibraryController {
        // A failed earlier attempt has already nulled this field, so only a running or successful
        // job is reused.
        booksJob?.let { return it.await() }
        val job = asyncWithOuterScope(Scopes.main) {
            try {
                // The ad manager is required, unlike Editions. Its failure escapes to the catch
                // below and clears booksJob.
                val adManager = adManager()
                // Editions is optional here. Any failure, even a non-Exception Throwable, is only
                // logged unless this job itself was cancelled, and the library is built without an
                // editions context.
                val editions = try {
                    // bookmarksGateway is null here. If books() runs before any editions() call,
                    // the cached Editions has no gateway, and later editions() calls get that same
                    // instance.
                    editions(
                        tokenProvider = tokenProvider,
                        analyticsListener = analyticsListener,
                        editionsConfiguration = editionsConfiguration,
                        bookmarksGateway = null
                    )
                } catch (e: Throwable) {
                    currentCoroutineContext().ensureActive()
                    Log.warn(e)
                    null
                }

                val editionsBooksContext = editions?.let {
                    // The caller's analyticsListener is reused as the event logger when it already
                    // implements EditionsEventLogger. Otherwise a logger built on the ad manager
                    // is created.
                    val eventLogger =
                        analyticsListener as? EditionsEventLogger
                            ?: EditionsEventLogger(adManager)
                    EditionsBooksContext(
                        editions = it,
                        editionsInitToken = EditionsInitToken.completed(),
                        editionsEventLogger = eventLogger
                    )
                }

                // extraCompositions is passed as the controller's compositions, and an empty list
                // is the default.
                BookLibraryController(
                    context = context,
                    appId = richieAppIdentifier,
                    compositions = extraCompositions,
                    adManager = adManager,
                    tokenProvider = tokenProvider,
                    editionsBooksContext = editionsBooksContext,
                    bookOpening = bookOpening,
                    categoryListIconProvider = categoryListIconProvider,
                    bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
                    fontProvider = fontProvider,
                    colorProvider = colorProvider,
                    enableSyncByDefault = enableSyncByDefault,
                    appdataNetworking = appdataNetworking,
                    analyticsEventListener = booksAnalyticsEventListener
                )
            } catch (ex: Exception) {
                // Only Exception subclasses reach this catch, clearing the field so a later
                // books() call retries.
                booksJob = null
                throw ex
            }
        }
        booksJob = job
        return job.await()
    }

    /**
     * Reuses the running or finished init job when present, so the arguments only matter when a
     * new job is started.
     */
    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        editionsConfiguration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {
        editionsInitJob?.let { return it.await() }
        val job = asyncWithOuterScope(Scopes.main) {
            try {
                // adManager() is awaited first, so an ad config failure also fails this call and
                // clears editionsInitJob.
                createEditions(
                    adManager = adManager(),
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    editionsConfiguration = editionsConfiguration,
                    bookmarksGateway = bookmarksGateway
                )
            } catch (ex: Exception) {
                // Clearing the field lets the next editions() call build and initialize a fresh
                // Editions instance.
                editionsInitJob = null
                throw ex
            }
        }
        editionsInitJob = job
        return job.await()
    }
}
