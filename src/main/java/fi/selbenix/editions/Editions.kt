/*
 * Entry object for the editions feature: the constructor wires networking, the app-config store
 * and updater, the token wrapper, the cover cache and the disk usage provider, then registers
 * itself in EditionsHolder as the single instance. initialize runs performInit, which waits for
 * the app-config update and then builds, in dependency order, the catalog provider, the edition
 * providers, the ad manager, the reader setup, the analytics writers and the issue downloader,
 * ending by completing isInitCompleted. The lateinit providers are assigned only inside
 * performInit, so reading them before a successful init throws. updateFeed and the initialize
 * shortcut both depend on isInitCompleted having a value.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.ContentValues
import android.content.SharedPreferences
import android.net.ConnectivityManager

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.ConfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.OpenLinkDelegate
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.isInternetConnectionAvailable
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.EpaperAdPlacementModeKt
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.plus

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Only manager, networking and bookmarksGateway may be null. A null manager or null networking is
 * replaced by a fallback during construction.
 */
public class Editions @DiscouragedApi constructor(
    appId: String,
    provider: TokenProvider,
    analyticsListener: AnalyticsListener?,
    context: Context,
    manager: AdManager?,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    networking: AppdataNetworking? = null,
    bookmarksGateway: BookmarksGateway? = null,
) {

    private val appId: String
    public var openLinkDelegate: OpenLinkDelegate? = null

    /**
     * Stays null until performInit reaches its analytics step, so the background callback's safe
     * call does nothing before that.
     */
    internal var analyticsEventWriter: AnalyticsEventWriter? = null
    internal val analyticsListener: AnalyticsListener?
    internal val context: Context
    private var configuration: EditionsConfiguration
    internal val bookmarksGateway: BookmarksGateway?
    internal val application: Application?

    private var initSubject: SingleSubject<Boolean>? = null

    private val fsBackgroundExecutor: Executor = ExecutorPool.INSTANCE.fsExecutor
    internal val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor.INSTANCE

    /**
     * Gets a value once, only at the end of a successful performInit. initialize checks it with
     * hasValue, and updateFeed subscribes to it and waits.
     */
    internal val isInitCompleted: SingleSubject<Unit> = SingleSubject.create()

    /**
     * Filled from the constructor argument, or from an AdManager that already exists, or during
     * performInit from the appconfig. The constructor's networking fallback reads it before
     * performInit can fill it.
     */
    internal val adManagerProvider: ProviderSingleWrapper<AdManager> =
        ProviderSingleWrapper<AdManager>()
    /**
     * The presenter and the downloaded-editions manager receive this wrapper before it holds a
     * value. performInit sets the IssueDownloader into it as one of its last steps.
     */
    internal val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader> =
        ProviderSingleWrapper<IssueDownloader>()

    /**
     * This and the other lateinit providers below are assigned only inside performInit, each one
     * built from the one before it.
     */
    public lateinit var editionProvider: EditionProvider
        internal set
    internal lateinit var onDiskEditionsProvider: OnDiskEditionsProvider
    internal lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater
    internal lateinit var editionUpdater: EditionUpdater
    public lateinit var editionProductsProvider: EditionProductsProvider
        internal set
    public lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        internal set
    public lateinit var editionPresenter: EditionPresenter
        internal set
    public lateinit var downloadedEditionsManager: DownloadedEditionsManager
        internal set
    /**
     * Sends the close-edition events that closeEditionReaderWithUuids launches on the main scope.
     */
    private val externalEventBroadcaster = EditionExternalEventBroadcaster(context)

    /**
     * Read once from the constructor configuration. setConfiguration replaces configuration but
     * never updates this field, which is why it logs a restart warning.
     */
    internal val storageLocation: StorageOption

    /**
     * Wraps the caller's TokenProvider so updateTokenProvider can swap it later.
     * DownloadInfoProvider receives this wrapper, not the raw provider, so it sees later swaps.
     */
    internal val tokenProvider: UpdatableUiTokenProvider

    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() {
            //no-op
        }

        // Flushes buffered analytics events when the host app goes to the background.
        override fun onAppToBackground() {
            analyticsEventWriter?.logPendingEvents()
        }
    }
    private val applicationLifecycle: ApplicationLifecycle

    internal val appdataNetworking: AppdataNetworking
    private val preferences: SharedPreferences
    internal val configStore: ConfigStore<EditionsConfig>
    private val appConfigUpdater: AppConfigUpdater<EditionsConfig>
    public val editionCoverProvider: EditionCoverProvider
    public val editionsDiskUsageProvider: EditionsDiskUsageProvider

    /**
     * The order matters: the single-instance check comes first, and this is stored into
     * EditionsHolder only at the end, so a constructor that throws partway never registers.
     */
    init {
        RxJavaUtils.setUndeliverableExceptionHandler()
        if (EditionsHolder.instance != null) {
            error("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        if (manager != null) {
            adManagerProvider.set(manager)
        } else {
            // Only used when no manager was passed in; if no AdManager exists yet either, the
            // provider stays empty until performInit.
            AdsPrivateApi.INSTANCE.adManagerInstance()?.let { existingManager ->
                Log.warn { "Using existing AdManager instance. You should pass the existing instance in the constructor." }
                adManagerProvider.set(existingManager)
            }
        }

        this.appId = appId
        this.analyticsListener = analyticsListener
        this.context = context
        this.configuration = configuration
        this.bookmarksGateway = bookmarksGateway
        // Null when the application context is not an Application. The connectivity check then
        // treats the connection as available, and performInit cannot create an AdManager.
        this.application = this.context.applicationContext as? Application
        this.applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

        // Fallback order: the explicit networking, then the networking obtained from the AdManager
        // held at this point, and only then a new AppdataNetworkingImpl.
        appdataNetworking = networking
            ?: (adManagerProvider.get()?.let { AdsPrivateApi.INSTANCE.appdataNetworking(it) }
                ?: AppdataNetworkingImpl(context))

        preferences = run {
            @Suppress("DEPRECATION")
            legacyPreferences(context)
        }

        // ConfigStore and AppConfigUpdater share one private preferences file, so both work on the
        // same stored appconfig.
        val sharedPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        configStore = ConfigStore(EditionsConfig.serializer(), sharedPreferences)
        // The same appdataNetworking instance is passed as both of the updater's networking
        // arguments.
        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            appdataNetworking,
            appdataNetworking,
            configStore,
            sharedPreferences,
            NetworkStateProvider(context)
        )

        storageLocation = this.configuration.storageLocation

        tokenProvider = UpdatableUiTokenProvider(provider)

        editionCoverProvider = EditionCoverProviderImpl(
            downloadQueue = appdataNetworking,
            context = context,
            keepInCachePolicy = object : KeepInCachePolicy {
                // Snapshot of downloaded edition ids. prepare fills it from
                // downloadedEditionsProvider, which is assigned only in performInit. Until prepare
                // runs, the snapshot is null.
                private var downloadedEditions: Collection<UUID>? = null

                override fun prepare() {
                    downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { it.edition.id }
                }

                override fun keepInCache(id: UUID): Boolean {
                    // With no snapshot, the result is false, so no cover is kept.
                    return downloadedEditions?.contains(id) == true
                }
            },
            // Without a connectivity manager the connection is assumed to be available
            isInternetConnectionAvailableProvider = {
                val connectivityManager = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                connectivityManager?.let { isInternetConnectionAvailable(it) } ?: true
            },
        )

        // Uses the same storage location, with the UI executor for results and the file-system
        // executor for the disk work.
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(this.context, storageLocation, mainThreadExecutor, fsBackgroundExecutor)

        EditionsHolder.instance = this
    }

    /**
     * Builds the catalog provider from two appconfig values. Returns null if either value is
     * missing or if no catalog directory exists for storageLocation. Every ".json" in the template
     * becomes ".sqlite3": a template ending "issues.json" ends "issues.sqlite3".
     */
    internal fun configureEditionsListProvider(
        config: EditionsConfig,
        networking: AppdataNetworking,
    ): EditionsDatabaseListProvider? {
        val configValues = listOf(
            config.editionsIssueListUrlTemplate,
            config.editionsOrgs,
        )

        // The first branch returns early on a missing value. The else branch checks again so
        // Kotlin can smart-cast the values to non-null.
        return when {
            configValues.any { it == null } -> null
            else -> {
                val storageDir = DataStorage.catalogDatabaseDir(context, storageLocation)?.absolutePath
                val editionsIssueListUrlTemplate = config.editionsIssueListUrlTemplate
                val editionsOrgs = config.editionsOrgs
                if (storageDir != null && editionsIssueListUrlTemplate != null && editionsOrgs != null) {
                    EditionsDatabaseListProvider(storageDir, editionsIssueListUrlTemplate.replace(".json", ".sqlite3"), editionsOrgs.toList(), networking)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Returns a Single that gives true only after every component below is built, and false on the
     * first failure. Nothing rolls back the lateinit fields already assigned when a later step
     * fails.
     */
    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // A second call while a run is in progress gets the same subject, not another app-config
        // update.
        initSubject?.let { return it }

        val subject = SingleSubject.create<Boolean>()

        // All the setup runs inside the updater's callback, so it starts only after the app-config
        // update attempt has finished.
        appConfigUpdater.updateAppConfig {

            // Any exception thrown in the launched block lands here: it is reported, and the
            // subject completes with false. isInitCompleted stays empty, so a later initialize
            // starts a new run.
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    RichieErrorReporting.addBreadcrumb("Editions init failed with an exception: $exception")
                    RichieErrorReporting.sendErrorReport(exception)
                    subject.onSuccess(false)
                }
            }.let { MainScope() + it }.let { scope -> launchWithOuterScope(scope) {

                // Reads whatever appconfig the store holds now. Without one, init fails with
                // false.
                val config: EditionsConfig? = configStore.config
                if (config == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                val editionsDatabaseListProvider = configureEditionsListProvider(config, appdataNetworking)
                if (editionsDatabaseListProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // The construction order matches the dependencies: each component below takes one
                // or more of the components built before it.
                editionProvider = EditionProviderImpl(editionsDatabaseListProvider)

                onDiskEditionsProvider = OnDiskEditionsProvider(
                    context = context,
                    mainExecutor = UiThreadExecutor.INSTANCE,
                    backgroundExecutor = ExecutorPool.INSTANCE.fsExecutor,
                    storageLocation = storageLocation,
                    editionProvider = editionProvider,
                )

                editionUpdater = EditionUpdater(editionsDatabaseListProvider = editionsDatabaseListProvider, onDiskEditionsProvider = onDiskEditionsProvider)

                editionProductsProvider = EditionProductsProviderImpl(editionsDatabaseListProvider = editionsDatabaseListProvider)

                downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)

                editionPresenter = EditionPresenterImpl(
                    context = context,
                    onDiskEditionsProvider = onDiskEditionsProvider,
                    downloadedEditionsProvider = downloadedEditionsProvider,
                    issueDownloaderProvider = issueDownloaderProvider,
                )

                downloadedEditionsManager = DownloadedEditionsManagerImpl(
                    context = context,
                    downloadedEditionsProvider = downloadedEditionsProvider,
                    mainThreadExecutor = mainThreadExecutor,
                    adManagerProvider = adManagerProvider,
                    issueDownloaderProvider = issueDownloaderProvider,
                )

                // The casts hold because the two fields were just assigned the Impl classes. If
                // editions get updated, any reader showing those uuids is closed.
                onDiskEditionsUpdater = OnDiskEditionsUpdater(
                    editionsDatabaseListProvider = editionsDatabaseListProvider,
                    onDiskEditionsProvider = onDiskEditionsProvider,
                    downloadedEditionsManager = downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    editionPresenter = editionPresenter as EditionPresenterImpl,
                    editionsDidUpdate = { uuids -> closeEditionReaderWithUuids(uuids) },
                )

                (editionCoverProvider as? EditionCoverProviderImpl)?.purgeCache()
                // After the cover cache purge on the line above, this refreshes the list of
                // editions on disk.
                onDiskEditionsProvider.refresh()

                // Uses an AdManager already in the provider. Otherwise it creates one from
                // adsIdentifier, but only when an Application exists. A missing identifier
                // completes the subject with false and leaves the whole coroutine through the
                // labelled return.
                val adManager: AdManager? = adManagerProvider.get() ?: application?.let {
                    val identifier = config.adsIdentifier
                    val manager = if (identifier != null) {
                        InternalAccessor.createAdManager(
                            it,
                            identifier,
                            storageLocation,
                            appdataNetworking,
                        )
                    } else {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        subject.onSuccess(false)
                        return@launchWithOuterScope
                    }
                    // The newly created manager is stored so later lookups through
                    // adManagerProvider find it, and it is switched to slot ads.
                    adManagerProvider.set(manager)
                    InternalAccessor.setUsesSlotAdsInternal(manager)
                    manager
                }

                // Reached as null only when no manager existed and application is null.
                if (adManager == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                val adPlacementMode = EpaperAdPlacementModeKt.getEpaperAdPlacementMode(config.epaperAdPlacementMode)
                // A missing enableCrosswords or heatmap flag counts as false. Dynamic ad placement
                // depends on the parsed mode.
                configureReader(
                    mode = adPlacementMode,
                    config = CrosswordsConfig(
                        enableCrosswords = config.enableCrosswords ?: false,
                        interactiveRemindersLimit = config.crosswordsInteractiveRemindersLimit,
                    ),
                    manager = adManager,
                    bookmarksGateway = bookmarksGateway,
                    isNMFHeatmapCollectorEnabled = config.heatmapCollectorConfiguration?.enabled ?: false,
                )

                val issueDownloaderConfigProvider = IssueDownloaderConfigProvider(config)
                // The downloader's event callbacks all do nothing here.
                val eventListener = object : IssueDownloader.EventListener {
                    override fun onProcessingCompleted(edition: ContentValues) = Unit
                    override fun onProcessingStopped(edition: ContentValues) = Unit
                    override fun onProcessingResumed(edition: ContentValues) = Unit
                    override fun onDownloadCompleted(edition: ContentValues, downloadId: Long) = Unit
                    override fun onDownloadBegan(edition: ContentValues) = Unit
                    override fun onDownloadedIssueIsReadyToRead(edition: ContentValues) = Unit
                    override fun onDownloadResumed(edition: ContentValues) = Unit
                    override fun onDownloadFailed(edition: ContentValues) = Unit
                    override fun onDownloadCancelled(edition: ContentValues) = Unit
                }
                val downloadInfoProvider = DownloadInfoProvider(
                    config.editionsIssueMetadataUrl,
                    appdataNetworking,
                    tokenProvider,
                )

                // EventSink is always present, using DummyListener when no listener was given. The
                // HTTP logger is added only when the appconfig has an analytics configuration.
                val eventWriters = mutableSetOf<EventWriter>(EventSink(analyticsListener ?: DummyListener()))
                httpEventLogger(config.analyticsConfig)?.let {
                    eventWriters.add(HttpEventLoggerWrapper(it))
                }
                // Pageview duration is included only when the flag is explicitly true; null counts
                // as false.
                val eventWriter = AnalyticsEventWriter(
                    config.analyticsIncludePageviewDuration == true,
                    MultiEventWriter(eventWriters),
                )
                analyticsEventWriter = eventWriter

                // The downloader is set after the event writer it uses has been built, and its
                // error handler and configurator do nothing.
                issueDownloaderProvider.set(
                    IssueDownloader(
                        context,
                        storageLocation,
                        issueDownloaderConfigProvider,
                        eventListener,
                        IssueDownloader.ErrorHandler { _, _ -> },
                        IssueDownloader.MaggioConfigurator { },
                        onDiskEditionsProvider,
                        downloadInfoProvider,
                        eventWriter,
                    ),
                )
                // isInitCompleted is set before the subject completes, so a completion callback
                // that calls initialize again gets true at once.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            } }
        }

        // Clearing initSubject at the end lets a later performInit start fresh after a failure.
        val f = subject.doFinally {
            initSubject = null
        }

        // The raw subject is stored for sharing, while callers get the wrapped Single carrying the
        // clean-up hook.
        initSubject = subject
        return f
    }

    /**
     * Sets up the EditionsReader singleton with the ad manager and display, then replaces its
     * configuration and bookmarks gateway on every call.
     */
    internal fun configureReader(
        mode: EpaperAdPlacementMode,
        config: CrosswordsConfig,
        manager: AdManager?,
        bookmarksGateway: BookmarksGateway?,
        isNMFHeatmapCollectorEnabled: Boolean,
    ) {
        val display = display(context)
        // Only DYNAMIC turns on dynamic ads; every other mode leaves them off.
        val isDynamicAdPlacementEnabled = mode == EpaperAdPlacementMode.DYNAMIC

        EditionsReader.configureInstance(manager, display, context)
        EditionsReader.getInstance().editionsReaderConfiguration = EditionsReaderConfiguration(
            crosswordsConfig = config,
            useDynamicAds = isDynamicAdPlacementEnabled,
            heatmapCollectorEnabled = isNMFHeatmapCollectorEnabled,
        )

        EditionsReader.getInstance().bookmarksGateway = bookmarksGateway
    }

    /**
     * Sends the close-edition event with the given uuids on the main scope; an empty set comes
     * from closeEditionReader.
     */
    internal fun closeEditionReaderWithUuids(uuids: Set<UUID>) {
        launchWithOuterScope(Scopes.main) {
            externalEventBroadcaster.sendCloseEdition(uuids)
        }
    }

    /**
     * Returns null when there is no analytics configuration. Otherwise it builds a logger with its
     * own download queue and a user agent that falls back to "unknown".
     */
    private fun httpEventLogger(configuration: HttpAnalyticsConfiguration?): HttpEventLogger? =
        configuration?.let {
            HttpEventLogger(
                configuration,
                URLDownloadQueue(
                    "Editions event logger queue",
                    context,
                ),
                UserAgent.getUserAgent(context) ?: "unknown",
                SharedStateStorage(),
                ExternalValueProviderImpl.INSTANCE,
            ).apply {
                // The logger is created and has started a session before it is wrapped as an event
                // writer.
                onCreate(context)
                startSession()
            }
        }

    public fun closeEditionReader() {
        closeEditionReaderWithUuids(emptySet())
    }

    /**
     * Returns true at once after a successful init. Otherwise it subscribes to the shared init
     * run, and the completion gets the run's Boolean result.
     */
    @DiscouragedApi
    public fun initialize(completion: (Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            completion(true)
        } else {
            performInit().subscribeBy {
                completion(it)
            }
        }
    }

    public fun setConfiguration(configuration: EditionsConfiguration) {
        // Only the storage location gets a warning, because storageLocation was copied at
        // construction and does not change.
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn { "Changing the storage location takes effect after restarting the host app." }
        }
        this.configuration = configuration
    }

    /**
     * Runs the feed update only once init has succeeded. If init never succeeds, completion is
     * never called.
     */
    public fun updateFeed(completion: (Boolean) -> Unit) {
        isInitCompleted
                .subscribeBy {
                    editionUpdater.updateEditions(completion)
                }
    }

    /**
     * Replaces the provider inside the wrapper, so components already holding tokenProvider use
     * the new one.
     */
    public fun updateTokenProvider(provider: TokenProvider) {
        tokenProvider.tokenProvider = provider
    }
}
