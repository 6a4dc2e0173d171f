/*
 * Application startup runs on the main thread. onCreate builds the shared objects and publishes
 * them as Provider.static, then either records a missing SD card or calls startApp. startApp
 * launches one coroutine on the application's MainScope. The coroutine awaits the config update,
 * builds Cronet and the image loader off the main thread, then creates StandaloneApp and publishes
 * it. standaloneApp and start are shared with the lifecycle callbacks. A null standaloneApp tells
 * onAppToForeground that no app is running yet.
 */
package fi.selbenix.maggio.library

import android.app.Application
import coil3.ImageLoader
import coil3.memory.MemoryCache
import coil3.network.NetworkFetcher
import fi.selbenix.Richie
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoilCronetNetworkClient
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.networking.ServerAddresses
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.maggio.library.articleassets.ArticleAssetAccess
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.BuildConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ImageLoaders
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.SectionFrontChangeNotifier
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's start. It builds the shared objects that [Provider.static] hands out before any
 * component is created, brings the app config and its asset pack up to date, and starts
 * [StandaloneApp] on that config, telling [StandaloneState] where the start stands. Coming to the
 * foreground and going to the background are passed on to the started app.
 *
 * The servers that the code names are reached at the address that the system property
 * "selbenix.server" or the string resource server_address gives, when one is set.
 */
class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {
    /**
     * MainScope runs on the main dispatcher with a SupervisorJob, so one failed launch does not
     * cancel the others started here.
     */
    private val scope = MainScope()
    /**
     * The lateinit fields are all set in onCreate; the lifecycle callbacks read staticProvider and
     * appConfigUpdater and would throw if reached before it.
     */
    private lateinit var staticProvider: StaticProvider
    private lateinit var applicationLifecycle: ApplicationLifecycle
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var notificationRequestHandler: NotificationRequestHandler
    private lateinit var stringProvider: StringProvider
    /**
     * Null until the start coroutine creates the app; stays null after a failed start.
     */
    private var standaloneApp: StandaloneApp? = null
    /**
     * Kept so that startApp can tell whether a start is still running.
     */
    private var start: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The system property wins over the resource; a blank resource becomes null, which means
        // no override.
        ServerAddresses.override = System.getProperty(SERVER_PROPERTY)
            ?: getString(R.string.server_address).ifBlank { null }

        val preferences = legacyPreferences(this)
        // One profile a process: an Application made again in the same process (as a test host
        // does) goes on with the one already made.
        val userProfile = UserProfile.newInstance(this) ?: Provider.static.userProfile
        Librarian.setUpCrashReportSystem(this, userProfile.storageLocation)

        applicationLifecycle = ApplicationLifecycle(this)
        val nativeRequestQueue = URLDownloadQueue("Native request queue", this)
        val toastPoster = ForegroundToastPoster(this, applicationLifecycle)
        stringProvider = StringProvider(this, Locale.forLanguageTag(BuildConfig.APP_LOCALE))
        val assetPackSource = AssetPackSource()
        // Evaluated on each call, so it picks up an ad manager that appears later and gives null
        // while there is none.
        val mraidFile = { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } }
        val appInstallIdentifier = AppInstallIdentifier(preferences)
        val pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        notificationRequestHandler = NotificationRequestHandler(nativeRequestQueue, pushNotificationConfigProvider)
        val notificationsManager = NotificationsManager(
            this,
            userProfile,
            preferences,
            pushNotificationConfigProvider,
            toastPoster,
            notificationRequestHandler,
            appInstallIdentifier,
            scope,
        )
        val urlInterceptor = LocalAssetUrlInterceptor(
            ArticleAssetAccess { path -> Provider.async?.articleAssetsManager?.asset(path) ?: assetPackSource.assetPack?.getFile(path) },
            mraidFile,
            Executors.newSingleThreadScheduledExecutor(),
            Executors.newSingleThreadExecutor(),
            stringProvider,
        )
        staticProvider = StaticProvider(
            appInstallIdentifier,
            AppLaunchLogForwarder(),
            AppdataNetworkingImpl(this),
            AssetPackHtmlProvider(assetPackSource, mraidFile),
            AssetPackProvider(assetPackSource),
            SectionFrontChangeNotifier(),
            preferences,
            LocalNewsFeedIdListManager(preferences),
            nativeRequestQueue,
            notificationsManager,
            pushNotificationConfigProvider,
            RemoteDataUpdateCoordinator(),
            ScreenTracker(),
            StandaloneState(),
            toastPoster,
            UrlAsyncFactory(nativeRequestQueue),
            userProfile,
            urlInterceptor,
            NewsArticleHttpUrlFactory { userProfile.urlInterceptionPrefix },
        )
        // Published before startApp, so code running inside the start can already read
        // Provider.static.
        Provider.static = staticProvider
        Richie.start(BuildConfig.APPLICATION_ID, this, userProfile.storageLocation)

        // Built after ServerAddresses.override was set at the top of onCreate, so the config URL
        // follows the address override.
        appConfigUpdater = AppConfigUpdater(
            this,
            BuildConfig.APPLICATION_ID,
            userProfile,
            ServerAddresses.url(getString(R.string.app_config_url)),
            staticProvider.urlAsyncFactory,
            AssetPackDownloader(this, assetPackSource, Fetch(cacheDir, File(cacheDir, "asset-pack-downloads"), staticProvider.appdataNetworking)),
        )
        // With external storage chosen and no SD card, no start is attempted, and
        // onAppToForeground only retries from a RecoverableError.
        if (userProfile.storageLocation == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(this) == null) {
            staticProvider.standaloneState.setSdCardMissing()
        } else {
            startApp()
        }
    }

    /**
     * Updates the app config and its asset pack, then starts the app on the config: the stored one
     * when the update fails. Without any config the start fails with the update's status code, to
     * be tried again when the app next comes to the foreground.
     */
    private fun startApp() {
        // Returns when a start is still running, for example when the app comes to the foreground
        // while the first start awaits the config; a finished or failed job lets a new start go
        // ahead.
        if (start?.isActive == true) return
        staticProvider.standaloneState.setWaitingForAppconfig()
        start = scope.launch {
            val result = appConfigUpdater.updateAppConfigAndAssetPack()
            // Deferred notification requests are sent after each update, whether or not it
            // succeeded.
            notificationRequestHandler.sendDeferredRequests()
            val userProfile = staticProvider.userProfile
            val appConfig = userProfile.appConfig
            if (appConfig == null) {
                // The status code becomes the error code as text, e.g. a 404 response gives "404".
                staticProvider.standaloneState.onAppInitializationFailed(result.httpStatusCode.toString())
                return@launch
            }
            // Created on the IO dispatcher to keep the main thread free, and shared before the app
            // is built.
            val cronetEngine = withContext(Dispatchers.IO) { CronetFactory.create(this@LibraryApplication, false) }
            Provider.sharedCronetEngine.set(cronetEngine)
            // Returns early on a retried start, so the first image loader is kept.
            configureImageLoading()
            val app = StandaloneApp(
                this@LibraryApplication,
                applicationLifecycle,
                appConfig,
                MainScope(),
                userProfile,
                staticProvider.notificationsManager,
                staticProvider.globalPreferences,
                staticProvider.appdataNetworking,
                staticProvider.urlAsyncFactory,
                staticProvider.toastPoster,
                staticProvider.appInstallIdentifier,
                stringProvider,
                staticProvider.remoteDataUpdateCoordinator,
                staticProvider.screenTracker,
                cronetEngine,
                staticProvider.appLaunchLogForwarder,
                staticProvider.standaloneState,
                staticProvider.assetPackProvider,
                Richie,
            )
            // Assigned and published to StandaloneState before init, so a foreground event during
            // init reaches the app instead of triggering another start.
            standaloneApp = app
            staticProvider.standaloneState.update(app)
            app.init()
        }
    }

    /** The image loader of feeds, covers and photos, fetching through Cronet with a memory cache. */
    private suspend fun configureImageLoading() {
        // Only one image loader is made per process.
        if (Provider.imageLoading.isSet) return
        val context = this
        val networkClient = withContext(Dispatchers.IO) {
            CoilCronetNetworkClient.create(context, NetworkStateProvider(context), "image-cache")
        }
        // Sized from the app's available memory; with 256 MB available the cache holds up to 64
        // MB.
        val memoryCache = MemoryCache.Builder().maxSizePercent(context, 0.25).build()
        val imageLoader = ImageLoader.Builder(context)
            .memoryCache { memoryCache }
            .components { add(NetworkFetcher.Factory({ networkClient })) }
            .build()
        // The same memoryCache object is handed out beside the loader, so callers can work on the
        // cache directly.
        Provider.imageLoading.set(ImageLoaders(imageLoader, memoryCache))
    }

    override fun onAppToForeground() {
        val app = standaloneApp
        // Null while a start is running, after a failed start or when the SD card is missing;
        // startApp's own guard covers a start still in progress.
        if (app == null) {
            // A start that failed is tried again.
            if (staticProvider.standaloneState.state.value is AppState.RecoverableError) startApp()
        } else {
            // The refresh runs in the background while app.onAppToForeground is called at once,
            // without waiting for it; the refreshed config is not passed to the running app here.
            scope.launch {
                appConfigUpdater.updateAppConfigAndAssetPack()
                notificationRequestHandler.sendDeferredRequests()
            }
            app.onAppToForeground()
        }
    }

    override fun onAppToBackground() {
        // Does nothing before an app has been started.
        standaloneApp?.onAppToBackground()
    }

    companion object {
        /** The system property that points the named servers elsewhere, e.g. at a stand-in. */
        const val SERVER_PROPERTY = "selbenix.server"
    }
}
