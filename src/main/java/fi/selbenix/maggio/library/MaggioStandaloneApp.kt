/*
 * Builds and wires the app's runtime services once the app configuration is known, then holds the
 * launch back until every asynchronous precondition is met. The `init` block publishes
 * `asyncProvider` as `Provider.async` at construction. `init()` then gets the app set identifier
 * and calls `initApplication`, which configures ads, entitlements, consent, login, saved articles,
 * paywall, analytics, news feeds and books, filling `asyncProvider`'s slots as it goes.
 * `continueLaunch` zips five Singles and retries every 5 seconds until all succeed; only then does
 * `continueLaunchSucceeded` set up news networking, images and bookmarks, mark the app ready and
 * start the analytics session. Subscriptions go into `disposeBag`, and `invalidate()` clears
 * `Provider.async`, drops the collected references, disposes that bag and cancels the scope.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat

import com.google.gson.Gson

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

import java.io.File
import java.net.URL
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

import org.chromium.net.CronetEngine

/**
 * Every constructor argument is kept for the whole life of the instance. `invalidate()` cancels
 * the passed-in `scope`, so anything else launched in that scope stops with it.
 */
class MaggioStandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val sharedPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
) {
    /**
     * Receives the outcome of each launch attempt: `onAppInitializationFailed` with an error text
     * on every failed attempt, and `onAppReadyToLaunch` once on success.
     */
    private val appState: MaggioStandaloneState = MaggioStandaloneState
    /**
     * Bound to the main looper, so delayed launch retries run on the main thread.
     */
    private val launchContinuationRetryHandler = Handler(Looper.getMainLooper())
    /**
     * Stays false until the first `onAppToForeground` call, which only sets it. That keeps the
     * initial foregrounding from being logged as a return to the foreground and from triggering
     * the refresh path.
     */
    private var appLaunched = false
    /**
     * Created in `configureNewsFeedProviderHolder`. It is kept here only so `invalidate()` can
     * shut it down.
     */
    private var newsFeedQueue: URLDownloadQueue? = null
    private var reviewPromptManager: ReviewPromptManager? = null
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null
    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    /**
     * Replaced only when the sorted list of feed URLs to precache changes. The previous instance
     * is stopped first, so at most one precacher runs.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    /**
     * Kept across failed launch attempts, so a retry of `prepareEditions` reuses the instance
     * built by an earlier attempt instead of constructing another.
     */
    private var editionsStandalone: EditionsStandalone? = null
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null

    /**
     * CPU-bound pool used for the blocking Cronet engine build and the first-launch registration,
     * keeping both off the calling thread.
     */
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    private val firebaseTokenUpdateListener: FirebaseTokenUpdateListener =
        FirebaseTokenUpdateListener(sharedPreferences)

    private val productDetailManagerProvider: PurchaseManagerProvider = PurchaseManagerProvider

    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator =
        RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
    private val networkStateProvider: NetworkStateProvider = NetworkStateProvider(application)

    /**
     * One of the five inputs zipped by `continueLaunch`. It completes only through
     * `appLaunchEntitlementsRefreshCompleted`. As a SingleSubject it keeps its value, so a retried
     * launch attempt that subscribes again gets `Unit` at once.
     */
    private val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> = SingleSubject.create()

    /**
     * Built from the constructor's `appConfig` and injected into `ConfigSelectorHolder` during
     * construction.
     */
    private val n3kConfigSelector: ConfigSelector = ConfigSelector.makeLive(appConfig)

    private val updateNewsFeedsNotifier: UpdateNewsFeedsNotifier = UpdateNewsFeedsNotifier

    /**
     * Receives human-readable progress messages and numbered step completions throughout the
     * launch sequence.
     */
    internal val launchLogListener: MaggioLaunchLogListenerHolder = MaggioLaunchLogListenerHolder
    private val newsFeedsUpdater: NewsFeedsUpdater =
        NewsFeedsUpdater(userProfile, sharedPreferences)
    /**
     * Registry for every service this class configures. Its slots are set during `initApplication`
     * and read back later, for example `newsNetworking` and `savedArticlesService`.
     */
    private val asyncProvider: AsyncProvider = AsyncProvider()

    /**
     * Collects the subscriptions made here and is handed to paywall, news feed, saved-articles and
     * list services so they can add their own. `invalidate()` disposes all of them together.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    /**
     * Runs at construction, before `init()` is called, so other code can reach `asyncProvider`
     * through `Provider.async` while its slots are still being filled.
     */
    init {
        Provider.async = asyncProvider
        ConfigSelectorHolder.inject(n3kConfigSelector)
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * The guard makes completion happen at most once. `onEntitlementsUpdate` calls this on every
     * update, but only the first call logs the `REFRESH_ENTITLEMENTS` step and completes the
     * subject. Later successes or failures change nothing.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * An `AccessLevelAnalytics` is created only when entitlements are configured. `paywall` may
     * still be null. It must run before `configureAppInfoProvider`, which reads the resulting
     * field.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        paywall: NewsPaywall?,
    ) {
        entitlementsProvider?.apply {
            accessLevelAnalytics = AccessLevelAnalytics(this, paywall, disposeBag)
        }
    }

    /**
     * A manager already held in `Provider.adManager` is returned as is, so a second instance of
     * this class reuses it. Null is returned when the config has no app id.
     */
    private fun configureAdManager(appConfig: AppConfig): AdManager? {
        when {
            Provider.adManager.isSet -> return Provider.adManager.get()
            !appConfig.hasRichieAppId() -> return null
        }

        // Second null check on the same id, because `hasRichieAppId()` and the `richieAppId`
        // property are separate accessors.
        val richieAppId = appConfig.richieAppId ?: return null

        val adManager = AdManager.create(
            application,
            richieAppId,
            userProfile.storageLocation,
            appdataNetworking,
        )
        // Slot ads are enabled before the manager is published, so no reader of
        // `Provider.adManager` sees it unconfigured.
        adManager.setUsesSlotAds()

        Provider.adManager.set(adManager)

        return adManager
    }

    /**
     * Idempotent: if a context provider is already stored in `provider`, it is returned unchanged
     * and none of the logging setup below runs again.
     */
    private fun configureAnalytics(
        provider: AsyncProvider,
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    ): AnalyticsContextProvider? {
        provider.analyticsContextProvider.get()?.also { cachedProvider ->
            return cachedProvider
        }

        val httpAnalyticsConfig: HttpAnalyticsConfiguration =
            userProfile.httpAnalyticsConfiguration
        // Analytics events get their own download queue, separate from the news feed queue.
        val httpDownloadQueue = URLDownloadQueue(
            "Event logger queue",
            application,
        )
        // `createLoggers` returns a pair: `first` holds the event loggers and `second` the context
        // provider, which is stored so later steps such as `configureNewsNetworking` can read it.
        val loggers =
            LibraryEventLoggersCreator.createLoggers(
                application,
                appSetInfo,
                httpAnalyticsConfig,
                httpDownloadQueue,
                UserAgent.getUserAgent(application) ?: "unknown",
                { privacyPolicyConsent },
                { analyticsContextProvider ->
                    UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
                },
                appInstallIdentifier,
            )
        val eventLoggers = loggers.first
        val analyticsContextProvider: AnalyticsContextProvider = loggers.second
        provider.analyticsContextProvider.set(analyticsContextProvider)

        val activityLoggersCreator: ActivityLoggersCreator =
            LibraryEventLoggersCreator.createActivityLoggersCreator(
                application,
                userProfile.httpAnalyticsConfiguration,
            ) { privacyPolicyConsent }

        provider.activityLoggersCreator.set(activityLoggersCreator)

        // One coordinator is both registered as a screen-tracker listener and passed to
        // `LibraryAnalytics`, so screen changes reach analytics through it.
        val screenIdCoordinator = ScreenIdCoordinator()

        ScreenTrackerHolder.screenTracker.addListener(screenIdCoordinator)

        LibraryAnalytics.configure(
            eventLoggers,
            AnalyticsSessionIdCoordinator(),
            screenIdCoordinator,
        )
        // The signed-in flag is taken once, from the login state at configuration time.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())

        // With a consent object, CCPAOptOut is true exactly when no keys have been accepted. For
        // example, an empty `acceptedKeys` gives true and a set holding one key gives false.
        // Without a consent object the attribute is always false.
        if (privacyPolicyConsent != null) {
            // The listener is kept in a field as well as registered, and `invalidate()` clears
            // that field.
            val privacyPolicyConsentListener = ConfigureAnalyticsPrivacyListener().also {
                this.privacyPolicyConsentListener = it
            }

            privacyPolicyConsent.addListener(privacyPolicyConsentListener)

            val ccpaOptOut = privacyPolicyConsent.acceptedKeys.isEmpty()

            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to ccpaOptOut)
            )
        } else {
            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to false)
            )
        }

        PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)

        return analyticsContextProvider
    }

    /**
     * Must run after `configureAccessLevelAnalytics`, because it passes the `accessLevelAnalytics`
     * field, and before `configureWebViewCustomWebUserAgent`, which returns early without the
     * holder set here.
     */
    private fun configureAppInfoProvider(appSetInfo: AppSetInfo, provider: LoginStateProvider) {
        val appDebugInfoProvider = AppDebugInfoProvider(
            { application },
            UserAgent.getUserAgent(application) ?: "unknown",
            appSetInfo.identifier,
        )

        appDebugInfoProvider.setAccessLevelAnalytics(accessLevelAnalytics)
        appDebugInfoProvider.setSignedIn(provider.isUserLoggedIn())
        AppDebugInfoProviderHolder.appDebugInfoProvider = appDebugInfoProvider
    }

    private fun configureBooks(
        appConfig: AppConfig,
        adManager: AdManager?,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        // When the books dependency is present and a controller survives from earlier, only its
        // token provider is replaced with one backed by the current entitlements, and nothing new
        // is built.
        if (Dependencies.hasBooks) {
            val bookLibraryController: BookLibraryController? =
                Provider.bookLibraryController.get()

            if (bookLibraryController != null) {
                val tokenProvider = BooksTokenProvider(entitlementsProvider)

                bookLibraryController.updateTokenProvider(tokenProvider)
                return
            }
        }

        // A new controller needs both a books config and an ad manager. The icon provider is built
        // only when `booksConfig` itself is non-null, which `hasBooksConfig` does not by itself
        // guarantee here.
        if (appConfig.hasBooksConfig && adManager != null) {
            val appIconProvider =
                if (appConfig.booksConfig != null) {
                    BooksResourceProvider(application, userProfile)
                } else {
                    null
                }

            val tokenProvider = BooksTokenProvider(entitlementsProvider)

            // The same provider object is passed in both icon provider positions of the
            // controller.
            val customAppIconProvider = appIconProvider

            val controllerCallback = BookLibraryControllerCallback()

            val bookLibraryController = BookLibraryController(
                application,
                null,
                adManager,
                tokenProvider,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                appIconProvider,
                customAppIconProvider,
                appdataNetworking,
                controllerCallback,
            )

            // The controller is published before `start()` runs.
            Provider.bookLibraryController.set(bookLibraryController)
            bookLibraryController.start()
        } else {
            // An explicit null is stored in `Provider.bookLibraryController` when books are not
            // configured.
            Provider.bookLibraryController.set(null)
        }
    }

    private fun configureEntitlementsProvider(
        appConfig: AppConfig,
        provider: AsyncProvider,
    ): Pair<EntitlementsProvider?, TokenGateway?> {
        // Reuses the provider and gateway already stored, so repeated configuration does not
        // create a second entitlements pipeline or duplicate subscriptions.
        if (provider.entitlementsProvider.isSet) {
            return Pair(
                provider.entitlementsProvider.get(),
                provider.tokenGateway.get(),
            )
        }

        val entitlementsUrl = appConfig.entitlementsUrl

        // Without an entitlements URL no update will ever arrive, so the launch wait is completed
        // here. Otherwise the zip in `continueLaunch` would never emit.
        if (entitlementsUrl == null) {
            configureEntitlementsProviderSetEmptyProviders(provider)
            appLaunchEntitlementsRefreshCompleted()
            return Pair(null, null)
        }

        val purchasedProductsGateway = UserProfilePurchasedProductsGateway
        purchasedProductsGateway.configure(userProfile)

        // Refreshes are blocked only when background refresh is disabled and the app is in the
        // background. For example, disabled=true with background=true gives false. Any other
        // combination gives true.
        val shouldRefreshEntitlements: () -> Boolean = {
            !appConfig.disableEntitlementsRefreshInBackground || !applicationLifecycle.appInBackground
        }

        val gson: Gson = GsonProvider.defaultGson

        val tokenGateway = DistFreeTokenGateway(userProfile)

        val entitlementsProvider = EntitlementsProvider(
            EntitlementsEndpoint.create(entitlementsUrl, appConfig.entitlementsMethod),
            urlAsyncFactory,
            tokenGateway,
            purchasedProductsGateway,
            gson,
            EntitlementsAnalyticsDataStore(application, gson),
            shouldRefreshEntitlements,
            scope,
        )

        // Every update, success or failure, is routed to `onEntitlementsUpdate`, which ends the
        // launch wait.
        entitlementsProvider.entitlementsUpdate.subscribeBy { entitlementsUpdate ->
            onEntitlementsUpdate(entitlementsUpdate)
        }.disposeIn(disposeBag)

        entitlementsProvider.analyticsDataObservable.subscribeBy { analyticsData ->
            LibraryAnalytics.addExternalAttributes(analyticsData)
        }.disposeIn(disposeBag)

        // Each unauthorized response forces a logout through `logOutOnUnauthorized`.
        entitlementsProvider.unauthorizedResponseObservable.subscribeBy {
            logOutOnUnauthorized(it)
        }.disposeIn(disposeBag)

        provider.entitlementsProvider.set(entitlementsProvider)
        provider.tokenGateway.set(tokenGateway)

        // Stores null when the paywall configuration has no IAP products.
        provider.purchaseInfoProvider.set(
            appConfig.paywallConfiguration?.iapProducts?.let { products ->
                PurchaseInfoProviderImpl(purchasedProductsGateway, products)
            },
        )

        // When the ignoring-expiry refresh returns false, the launch wait is completed here. When
        // it returns true, completion is left to the `entitlementsUpdate` subscription above.
        if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            appLaunchEntitlementsRefreshCompleted()
        }

        return Pair(entitlementsProvider, tokenGateway)
    }

    /**
     * Both outcomes only log and then complete the launch wait, so a failed refresh never blocks
     * launch.
     */
    private fun onEntitlementsUpdate(entitlementsUpdate: EntitlementsUpdate) {
        when (entitlementsUpdate) {
            is EntitlementsUpdate.Failure -> {
                launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
            }

            is EntitlementsUpdate.Success -> {
                launchLogListener.onLogChanged("Entitlements refreshed")
            }
        }

        appLaunchEntitlementsRefreshCompleted()
    }

    /**
     * The `Unit` argument is unused. `logOut(true)` runs first and the debug line is written
     * afterwards through `also`.
     */
    private fun logOutOnUnauthorized(it: Unit) = LogOutInteractor().logOut(true).also {
        Log.debug { "Force logout because entitlements update got HTTP 401" }
    }

    /**
     * Stores null in all three slots, so readers find an explicit empty value rather than an unset
     * slot.
     */
    private fun configureEntitlementsProviderSetEmptyProviders(provider: AsyncProvider) {
        provider.entitlementsProvider.set(null)
        provider.tokenGateway.set(null)
        provider.purchaseInfoProvider.set(null)
    }

    /**
     * The tint color is resolved for the theme current at launch and handed to
     * `CommonIntentLauncher`. Nothing happens when there is no colors configuration or tint.
     */
    private fun configureGlobalUISettings(appConfig: AppConfig) {
        appConfig.colorsConfiguration?.libraryTintColor?.also {
            CommonIntentLauncher.configureCommonIntentLauncher(
                it.colorForCurrentTheme(application),
            )
        }
    }

    /**
     * Both branches feed one `jwtFlow`. With OAuth2, a collector launched in `scope` forwards
     * credential changes. Otherwise the entitlements JWT observable is bridged in through
     * `emitLoginState`.
     */
    private fun configureLoginStateProvider(
        provider: AsyncProvider,
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider {
        // Created with no replay or buffer, so an emission made while nothing is collecting the
        // shared flow is dropped.
        val jwtFlow = MutableSharedFlow<Optional<String>>()

        val loginStateProvider = when {
            oAuth2LoginManager != null -> {
                val loginStateCredentialsCollector = LoginStateCredentialsCollector(
                    oAuth2LoginManager.credentialsDidChangeFlow,
                    jwtFlow,
                    oAuth2LoginManager,
                )

                loginStateCredentialsCollector.launchIn(scope)

                LoginStateProvider(
                    oAuth2LoginManager.currentAccessToken,
                    jwtFlow.asSharedFlow(),
                    LoginStateAccessTokenFetcher(oAuth2LoginManager),
                    { oAuth2LoginManager.userName },
                    scope,
                )
            }

            else -> {
                // With neither OAuth2 nor entitlements, nothing feeds `jwtFlow`, and the provider
                // starts from a null JWT.
                entitlementsProvider?.jwtObservable?.subscribeBy {
                    emitLoginState(jwtFlow, it)
                }?.disposeIn(disposeBag)

                LoginStateProvider(
                    entitlementsProvider?.jwt,
                    jwtFlow.asSharedFlow(),
                    LoginStateEntitlementsJwtFetcher(entitlementsProvider),
                    { userProfile.getUserName() },
                    scope,
                )
            }
        }

        // The listener is added after the provider is built, before it is stored in `provider`.
        loginStateProvider.addLoginStateListener(LoginStateChangeListener())

        provider.loginStateProvider.set(loginStateProvider)

        return loginStateProvider
    }

    /**
     * `emit` suspends but the Rx callback cannot, so each value gets its own coroutine in `scope`.
     * Ordering between two rapid emissions is therefore not enforced here.
     */
    private fun emitLoginState(
        jwtFlow: MutableSharedFlow<Optional<String>>,
        it: Optional<String>,
    ) {
        scope.launch {
            jwtFlow.emit(it)
        }
    }

    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        // Needs a token gateway, which exists only when an entitlements URL is configured.
        // Otherwise the aggregator is never set.
        tokenGateway ?: return
        val newsArticleAnalyticsDataAggregator = NewsArticleAnalyticsDataAggregator(
            tokenGateway,
            privacyPolicyConsent,
            entitlementsProvider,
        )
        NewsArticleAnalyticsDataAggregator.setConfiguredInstance(newsArticleAnalyticsDataAggregator)
    }

    /**
     * A cached engine is returned through `Provider.newsCronetInstance`. Otherwise the engine is
     * built on `backgroundExecutor`, and since that path publishes it, a retried launch picks up
     * the cached instance.
     */
    private fun configureNewsCronetEngine(): Single<CronetEngine> {
        if (Provider.newsCronetInstance.isSet) {
            return Provider.newsCronetInstance.single
        } else {
            return Single.create { emitter: SingleEmitter<CronetEngine> ->
                backgroundExecutor.execute {
                    createNewsCronetEngine(emitter)
                }
            }
        }
    }

    private fun createNewsCronetEngine(emitter: SingleEmitter<CronetEngine>) {
        // Disk cache limit is 1000 × 1024 × 1024 = 1,048,576,000 bytes, in `cacheDir/news-cache`.
        val newsCacheDir = File(application.cacheDir, "news-cache")
        val engine = CronetFactory.create(
            application,
            false,
            CronetFactory.CacheConfig(newsCacheDir, 1000L * 1024 * 1024),
        )
        // The engine is stored before `onSuccess`, so anything reacting to the emission already
        // finds it in `Provider`.
        Provider.newsCronetInstance.set(engine)
        emitter.onSuccess(engine)
    }

    private fun configureNewsFeedProviderHolder(
        appConfig: AppConfig,
        mraidFileProvider: () -> File?,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?,
        analyticsContextProvider: AnalyticsContextProvider?,
    ) {
        // This queue's HTTP cache is capped at 100 × 1024 × 1024 = 104,857,600 bytes, in
        // `cacheDir/news-feeds`, separate from the Cronet engine's cache.
        val newsCacheDir = File(application.cacheDir, "news-feeds")
        val newsFeedQueue = URLDownloadQueue(
            "news_feeds",
            application,
            null,
            null,
            CronetFactory.CacheConfig(newsCacheDir, 100L * 1024 * 1024),
        )
        this.newsFeedQueue = newsFeedQueue

        // The `maggionews` directory under `filesDir` is deleted on every call.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        // Tabs are read once. The three lookup lambdas below search this snapshot, not later
        // profile changes.
        val tabs = userProfile.getTabConfigurations()

        // A transformer is created only when the filter script is non-blank.
        // `configureNewsNetworking` builds its own transformer and checks only for null.
        val feedTransformer: FeedTransformer? = appConfig.newsConfig
            ?.let { newsConfig -> newsConfig.feedFilterFunctionJs }
            ?.takeIf(String::isNotBlank)
            ?.let {
                feedFilterFunctionJs ->
                FeedTransformer(
                    feedFilterFunctionJs,
                    analyticsContextProvider,
                )
            }

        // `lookUpUrl` and `lookupMergeConfig` match tabs by identifier, while `lookupClientConfig`
        // matches by feed URL.
        val lookUpUrl: (String) -> String? =
            { identifier -> findNewsFeedUrl(tabs, identifier) }

        val lookupMergeConfig: (String) -> NewsFeedMergeConfiguration? =
            { identifier ->
                findNewsFeedMergeConfig(
                    tabs,
                    identifier,
                )
            }

        val lookupClientConfig: (String) -> NewsFeedClientConfiguration? =
            { url ->
                findNewsFeedClientConfig(
                    tabs,
                    url,
                )
            }

        // Keeps only the names of `EDITABLE_FEED` groups. For example, groups [EDITABLE_FEED "A",
        // another type "B"] give ["A"]. `getType()!!` throws if a group has no type, and
        // `mapNotNull` also drops null names.
        val tabGroupNames = appConfig.tabGroups?.map { tabGroup ->
            when (tabGroup.getType()!!) {
                TabGroupConfig.Type.EDITABLE_FEED -> tabGroup.getName()
                else -> null
            }
        }?.mapNotNull { it }

        // Impression beacons are sent through the same queue as the feeds.
        val impressionBeaconPoster =
            ImpressionBeaconPoster.makeURLDownloading(newsFeedQueue)

        // Takes the first asset pack emitted. `singleOrError` fails if the observable completes
        // without emitting one.
        val assetPack = AssetPackHolder.assetPackObservable
            .take(1)
            .singleOrError()

        val assetAccess: Single<MergeAssetAccess> =
            assetPack.map {
                    assetPack ->
                MergeAssetAccess.newWithAssetPack(assetPack as AssetPack)
            }

        // Merge calls run on the computation scheduler and fetch URLs through `newsFeedQueue`.
        val callerFactory = MergeCallerFactory(
            assetAccess,
            Schedulers.computation(),
            URLSingleFactory.make(newsFeedQueue),
        )

        NewsFeedProviderFactoryHolder.configure(
            newsFeedQueue,
            mraidFileProvider,
            maggioNewsDir(),
            feedTransformer,
            lookUpUrl,
            lookupMergeConfig,
            lookupClientConfig,
            callerFactory,
            tabGroupNames,
            impressionBeaconPoster,
            applicationLifecycle,
            entitlementsProvider,
            oAuth2LoginManager,
            disposeBag,
            scope,
        )

        // Falls back to an empty `SavedArticles` when the saved-articles service is not
        // configured.
        val savedArticles = savedArticlesService?.let {
            SavedArticles(it.articles) { urlString ->
                it.toggleArticle(urlString)
            }
        } ?: SavedArticles()

        // The 24-hour preference is read once here, so a later change to the system setting is not
        // picked up by this `driverFactory`.
        val is24Hour = DateFormat.is24HourFormat(application.applicationContext)
        val driverFactory = DriverFactory(
            NewsArticleDateFormatter(DateFormatter(is24Hour)),
            NormalClock(),
            TypefaceMetrics(),
            savedArticles,
        )
        // Every `FeedStylingController` the factory creates shares this one `driverFactory`.
        FeedStylingControllerHolder.setFactory {
            FeedStylingController(driverFactory)
        }
    }

    /**
     * Returns the URL of the first tab whose identifier matches, or null when tabs are null or
     * nothing matches.
     */
    private fun findNewsFeedUrl(tabs: Array<TabConfiguration>?, identifier: String): String? {
        tabs ?: return null
        val tab: TabConfiguration? =
            tabs.firstOrNull { tabConfiguration ->
                tabConfiguration.getIdentifier() == identifier
            }
        return tab?.newsFeedConfig?.url
    }

    private fun findNewsFeedMergeConfig(
        tabs: Array<TabConfiguration>?,
        identifier: String,
    ): NewsFeedMergeConfiguration? {
        tabs ?: return null
        val tab: TabConfiguration? =
            tabs.firstOrNull { tabConfiguration ->
                tabConfiguration.getIdentifier() == identifier
            }
        return tab?.newsFeedConfig?.mergeConfig
    }

    /**
     * Matches on the feed URL string and returns that tab's whole feed configuration.
     */
    private fun findNewsFeedClientConfig(
        tabs: Array<TabConfiguration>?,
        url: String,
    ): NewsFeedClientConfiguration? {
        tabs ?: return null
        val tab: TabConfiguration? =
            tabs.firstOrNull { tabConfiguration ->
                tabConfiguration?.newsFeedConfig?.url == url
            }
        return tab?.newsFeedConfig
    }

    /**
     * Unlike the helpers above, this reads `config.tabConfigurations` and compares parsed
     * `java.net.URL` objects. A malformed tab URL makes the `URL` constructor throw.
     */
    private fun findNewsFeedProvider(
        config: AppConfig,
        factory: NewsFeedProviderFactory,
        url: URL,
    ): NewsFeedProvider? {
        val tabs = config.tabConfigurations ?: return null
        val tab: TabConfiguration? =
            tabs.firstOrNull { tabConfiguration ->
                tabConfiguration.newsFeedConfig?.url?.let(::URL) == url
            }
        return tab?.newsFeedConfig?.let { factory.getNewsFeedProvider(it) }
    }

    private fun configureNewsNetworking(
        appConfig: AppConfig,
        provider: AsyncProvider,
        cronetEngine: CronetEngine,
    ) {
        // The cache is created at most once through `getOrSet` and is null when `createNewsCache`
        // finds no file location.
        val newsCache: NewsCache? = Provider.newsCache.getOrSet(this::createNewsCache)
        // Without a remote articles base URL, both `settingsNewsCache` and `newsNetworking` are
        // set to null and the method returns.
        val remoteArticlesDownloadBaseUrl =
            appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
                ?: return provider.settingsNewsCache.set(null).also {
                    provider.newsNetworking.set(null)
                }

        // The `!!` relies on `configureAnalytics` having stored the context provider during
        // `initApplication`, which finishes before any launch continuation.
        val feedTransformer: FeedTransformer? =
            appConfig.newsConfig?.feedFilterFunctionJs?.let { feedFilterFunctionJs ->
                FeedTransformer(
                    feedFilterFunctionJs,
                    provider.analyticsContextProvider.get()!!,
                )
            }

        // Same empty result when no feed provider factory has been configured.
        val newsFeedProviderFactory = NewsFeedProviderFactoryHolder.factory ?: return provider.settingsNewsCache.set(
            null,
        ).also { provider.newsNetworking.set(null) }

        // Image URLs are rewritten to fit the largest screen size at scale 1.
        val maxScreenSize = maxScreenSizeForNewsCache(application)
        val newsNetworking = NewsNetworking(
            NewsNetworking.CronetConnectionProvider(cronetEngine),
            feedTransformer,
            remoteArticlesDownloadBaseUrl,
            newsCache,
            { url ->
                ScaledImageUrlProvider.scaledImageUrl(
                    url,
                    maxScreenSize,
                    1,
                    ScaledImageUrlProvider.ScaledImageMode.FIT,
                )
            },
        )
        provider.newsNetworking.set(newsNetworking)
        if (newsCache != null) {
            // A lambda, so the sorted URL list is recomputed each time it is invoked, including by
            // the manual precacher.
            val precacheFeedUrls = { urlsForNewsFeedsToPrecacheOffline(appConfig) }
            // The precacher is restarted only when the URL list differs from the running one's.
            // Because the lists are sorted, a config listing [b, a] then [a, b] causes no restart.
            if (precacheFeedUrls() != newsOfflinePrecacher?.newsFeedUrls) {
                newsOfflinePrecacher?.stop()
                newsOfflinePrecacher = NewsOfflinePrecacher(
                    application,
                    newsCache,
                    precacheFeedUrls(),
                    newsNetworking,
                    NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                ) {
                    // Supplies the current saved article set, or an empty set when there is no
                    // service or no value yet.
                    provider.savedArticlesService.get()?.articles?.value ?: setOf()
                }.apply {
                    start()
                }
            }
            provider.settingsNewsCache.set(
                SettingsNewsCache(
                    scope,
                    LibraryAnalytics,
                    newsCache,
                    ManualNewsOfflinePrecacher(
                        application,
                        newsCache,
                        newsNetworking,
                        { url -> findNewsFeedProvider(appConfig, newsFeedProviderFactory, url) },
                        precacheFeedUrls,
                    ),
                ),
            )
        } else {
            provider.settingsNewsCache.set(null)
        }
    }

    /**
     * Sorting by string form gives a stable order, which keeps the change comparison in
     * `configureNewsNetworking` independent of tab order.
     */
    private fun urlsForNewsFeedsToPrecacheOffline(config: AppConfig) = newsFeedUrls(config)
        .sortedBy { url -> url.toString() }

    /**
     * Tabs without a feed configuration are skipped. Each remaining URL string is parsed with
     * `URL`, which throws on a malformed value.
     */
    private fun newsFeedUrls(config: AppConfig) = (config.tabConfigurations ?: emptyArray())
        .mapNotNull { it.newsFeedConfig }
        .map { it.url }
        .map(::URL)

    /**
     * Creates the default channel with a name taken from the locale context, then deletes two
     * other channel ids.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            application,
            application.getString(R.string.default_notification_channel_id),
            LocaleContextHolder.localeContext
                .getString(R.string.ui_default_notification_channel_name),
            false,
        )

        NotificationUtils.deleteNotificationChannel(
            application,
            application.getString(R.string.downloads_notification_channel_id),
        )
        NotificationUtils.deleteNotificationChannel(
            application,
            application.getString(R.string.old_default_notification_channel_id),
        )
    }

    private fun configurePaywall(
        appConfig: AppConfig,
        provider: AsyncProvider,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsPaywall? {
        // A paywall is created only when both entitlements and a paywall configuration exist.
        // Otherwise null is stored and returned.
        val paywallConfiguration = appConfig.paywallConfiguration
        entitlementsProvider?.also { entitlements ->
            paywallConfiguration?.also { paywallConfig ->
                val newsPaywallMeterConfig =
                    paywallConfig.newsPaywallMeterConfig
                // The article loader defers to `configurePaywallArticle`, which cannot yield data
                // until `newsNetworking` is set after launch continues.
                val newsPaywall = NewsPaywall.create(
                    application,
                    newsPaywallMeterConfig,
                    { article ->
                        configurePaywallArticle(
                            provider,
                            article,
                        )
                    },
                    entitlements,
                    disposeBag,
                )

                provider.paywall.set(newsPaywall)

                val iapProducts = paywallConfig.iapProducts
                val subscriptionProducts = iapProducts?.subscriptionProducts

                // Collects subscription product identifiers in their listed order. For example,
                // products p1 and p2 give ["p1", "p2"].
                val subscriptionProductIds = subscriptionProducts?.let {
                    val primaryIds = mutableListOf<String>()
                    var i = 0
                    val length = it.size
                    while (i < length) {
                        val id = it[i].identifier
                        primaryIds.add(id)
                        i++
                    }
                    primaryIds
                }

                // The purchase manager is configured only when at least one subscription id
                // exists.
                if (!subscriptionProductIds.isNullOrEmpty()) {
                    productDetailManagerProvider.configure(
                        null,
                        null,
                        subscriptionProductIds.toTypedArray(),
                    )
                }

                // Returns from `configurePaywall` itself from inside the inline `also` blocks,
                // skipping the null path below.
                return newsPaywall
            }
        }

        provider.paywall.set(null)
        return null
    }

    /**
     * Waits on the `newsNetworking` slot's Single, so paywall article lookups resolve only once
     * `configureNewsNetworking` has stored a value.
     */
    private fun configurePaywallArticle(
        provider: AsyncProvider,
        article: NewsArticle,
    ): Single<NewsArticleFeedArticle> = provider.newsNetworking.single.flatMap { optional ->
        articleFeedSingle(optional, article)
    }.map { newsNetworkingArticleData -> newsNetworkingArticleData.article }

    /**
     * `component1()` yields the wrapped `NewsNetworking` or null.
     */
    private fun articleFeedSingle(
        optional: Optional<NewsNetworking>,
        article: NewsArticle,
    ) = optional.component1()?.articleFeedArticle(article)

    /**
     * Returns silently when no asset pack is loaded yet. The MRAID file is resolved lazily through
     * the returned lambda.
     */
    private fun configurePaywallHtmlProvider() {
        val resourceGroup = AssetPackHolder.assetPack ?: return
        AssetPackHtmlProvider.configure(
            resourceGroup,
            mraidFileProvider(),
        )
    }

    private fun configurePicasso(cronetEngine: CronetEngine) {
        PicassoHolder.configure(application, cronetEngine)
    }

    /**
     * Consent is always created and stored, even when the configuration has no privacy policy or
     * external CMP section.
     */
    private fun configurePrivacyPolicyConsent(
        appConfig: AppConfig,
        provider: AsyncProvider,
    ): PrivacyPolicyConsentInterface {
        val ppci = createPrivacyPolicyConsent(
            appConfig.privacyPolicyConfiguration,
            appConfig.externalCmpConfig,
            application,
            sharedPreferences,
        )
        provider.privacyPolicyConsent.set(ppci)
        return ppci
    }

    /**
     * The manager is kept in the field, used by `onAppLaunched`, and also registered as the
     * configured instance.
     */
    private fun configureReviewPromptManager(appConfig: AppConfig) {
        appConfig.reviewPromptConfig?.also { reviewPromptConfig ->
            reviewPromptManager = ReviewPromptManager(reviewPromptConfig, sharedPreferences).also {
                ReviewPromptManager.setConfiguredInstance(it)
            }
        }
    }

    /**
     * Does nothing without a saved-articles service.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        savedArticlesService?.also {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile = userProfile,
                savedArticlesObservable = savedArticlesService.articles,
            )
        }
    }

    /**
     * Needs both a bookshelf list configuration and a "saved-articles" list id. Otherwise null is
     * stored and returned.
     */
    private fun configureSavedArticlesService(
        appConfig: AppConfig,
        provider: AsyncProvider,
        entitlementsProvider: EntitlementsProvider?,
    ): SavedArticlesService? {
        val listAPIConfig = appConfig.bookshelfListConfig
        if (listAPIConfig == null) {
            provider.savedArticlesService.set(null)
            return null
        }

        val savedArticlesListId = listAPIConfig.listIds["saved-articles"]
        if (savedArticlesListId == null) {
            provider.savedArticlesService.set(null)
            return null
        }

        val jsonSerialization = JsonSerialization.default
        // Each JWT change triggers a saved-articles refresh, which finds the service through
        // `Provider.async` once it is stored below.
        entitlementsProvider?.jwtObservable?.subscribeBy {
            updateSavedArticles()
        }?.disposeIn(disposeBag)

        // The token lambda reads the current entitlements JWT on each request, so login changes
        // apply without rebuilding the API.
        val bookshelfListAPI = ListAPI(
            basePathUrl = listAPIConfig.baseUrl,
            jsonSerialization = jsonSerialization,
            token = { entitlementsProvider?.jwt },
        )
        val bookshelfListApiParser = ListAPIParser(jsonSerialization)
        val listApiNetworking = ListAPINetworking(
            api = bookshelfListAPI,
            uRLSingleFactory = URLSingleFactory.make(appdataNetworking),
            parser = bookshelfListApiParser,
        )
        // The list service is created with `capacity = 10` and an on-disk cache in
        // `cacheDir/saved-articles-cache`.
        val listAPIService = ListAPIService(
            listId = savedArticlesListId,
            capacity = 10,
            networking = listApiNetworking,
            parser = bookshelfListApiParser,
            cache = ListAPICache(File(application.cacheDir, "saved-articles-cache")),
            disposeBag = disposeBag,
        )
        val service = SavedArticlesService(
            listAPIService = listAPIService,
            toastPoster = toastPoster,
            disposeBag = disposeBag,
        )
        provider.savedArticlesService.set(service)
        return service
    }

    private fun configureWebViewCustomWebUserAgent() {
        // Relies on `configureAppInfoProvider` having run first. Without its holder value nothing
        // is configured.
        val appDebugInfoProvider = AppDebugInfoProviderHolder.appDebugInfoProvider ?: return

        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            application,
            "2024090090",
            appDebugInfoProvider.appName,
            appDebugInfoProvider.versionNumber,
        )
    }

    /**
     * All of these must complete before the launch logic continues.
     */
    private fun continueLaunch(appConfig: AppConfig, provider: AsyncProvider) {
        // The five inputs are the Firebase id, the user token, the first entitlements refresh,
        // editions preparation and the Cronet engine. Results are delivered on the UI scheduler.
        // Any single error fails the whole attempt.
        launchLogListener.onLogChanged("Continue launching")

        Singles.zipToTuple(
            firebaseTokenUpdateListener.ensureFirebaseId(),
            getUserToken(),
            waitForAppLaunchEntitlementsRefresh,
            prepareEditions(appConfig, provider),
            configureNewsCronetEngine(),
        )
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onError = { continueLaunchFailed(appConfig, provider, it) },
                onSuccess = { continueLaunchSucceeded(appConfig, provider, it) },
            )
    }

    /**
     * Each failure reports the error message, or the UNKNOWN code when the message is null, and
     * schedules a full new attempt after 5000 ms. This code sets no limit on the number of
     * attempts.
     */
    private fun continueLaunchFailed(appConfig: AppConfig, provider: AsyncProvider, it: Throwable) {
        Log.error("Could not get everything required for launch, retrying")
        appState.onAppInitializationFailed(it.message ?: LaunchError.UNKNOWN.code)
        launchContinuationRetryHandler.postDelayed(5000L) {
            continueLaunch(appConfig, provider)
        }
    }

    private fun continueLaunchSucceeded(
        appConfig: AppConfig,
        provider: AsyncProvider,
        tuple: Tuple5<Unit, String, Unit, Unit, CronetEngine>,
    ) {
        // Only the second element, the user token, and the fifth, the Cronet engine, carry data.
        // The other three are completion signals.
        val (_, userToken: String, _, _, cronetEngine) = tuple
        setUserTokenInAnalytics(userToken)

        // The paywall HTML provider, Picasso, news networking and bookmarks are all configured
        // before the app is reported ready. The analytics session starts only afterwards.
        configurePaywallHtmlProvider()
        configurePicasso(cronetEngine)
        configureNewsNetworking(
            appConfig,
            provider,
            cronetEngine,
        )
        setupBookmarks(provider)

        launchLogListener.onLogChanged("App ready to launch")
        launchLogListener.onStepCompleted(
            LaunchCompletedSteps.APP_READY_TO_LAUNCH.value,
        )

        appState.onAppReadyToLaunch()

        analyticsStartSession()
        onAppLaunched()
        refreshContentAfterLaunch()
        registerLaunchEvent()
    }

    /**
     * Returns null when no news cache file location exists. `create()` runs before the cache is
     * returned.
     */
    private fun createNewsCache(): NewsCache? {
        val newsCacheFile = DataStorage.newsCacheFile(
            application,
            userProfile.storageLocation,
        ) ?: return null
        val newsCache = NewsCache(
            NewsCacheDatabase(
                NewsCacheDatabase.Location.DatabaseFile(newsCacheFile),
            ),
        )
        newsCache.create()
        return newsCache
    }

    /**
     * Logs first, then waits for the ad manager to be available and asks it for a user token
     * through a callback that completes the emitter.
     */
    private fun getUserToken() = launchLogListener.onLogChanged("Getting user token").run {
        Provider.adManager.single.flatMap<String> { adManager ->
            Single.create<String> { emitter ->
                AdsPrivateApi.getUserToken(
                    adManager,
                    UserTokenCallback(this@MaggioStandaloneApp, emitter),
                )
            }
        }
    }

    private fun initApplication(
        appConfig: AppConfig,
        provider: AsyncProvider,
        appSetInfo: AppSetInfo,
    ) {
        // The order below is significant. Entitlements come before login state, saved articles and
        // paywall. Consent comes before OAuth2 and analytics. Analytics comes before the news feed
        // holder, which takes its context provider. Access level analytics comes before the app
        // info provider, and that before the web view user agent.
        launchLogListener.onLogChanged("Configuring components")
        AppUtils.saveForceForegroundRestartIdentifier(
            application,
            appConfig.forceForegroundRestartIdentifier,
        )
        val adManager = configureAdManager(appConfig)
        val (entitlementsProvider, tokenGateway) = configureEntitlementsProvider(appConfig, provider)
        val privacyPolicyConsent = configurePrivacyPolicyConsent(appConfig, provider)
        val oAuth2LoginManager: OAuth2LoginManager? = setupOauth2Login(
            appConfig,
            provider,
            privacyPolicyConsent,
        )
        val loginStateProvider =
            configureLoginStateProvider(provider, oAuth2LoginManager, entitlementsProvider)
        val savedArticlesService =
            configureSavedArticlesService(appConfig, provider, entitlementsProvider)
        val paywall: NewsPaywall? =
            configurePaywall(appConfig, provider, entitlementsProvider)
        val analyticsContextProvider: AnalyticsContextProvider? = configureAnalytics(
            provider,
            appSetInfo,
            loginStateProvider,
            privacyPolicyConsent,
        )
        // The whole `appConfig` is stored as the tab group configuration source.
        provider.tabGroupConfigProvider.set(appConfig)
        configureNotificationChannels()
        configureBannerAdProviders(appConfig, privacyPolicyConsent)
        configureNewsFeedProviderHolder(
            appConfig = appConfig,
            mraidFileProvider = mraidFileProvider(),
            savedArticlesService = savedArticlesService,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oAuth2LoginManager,
            analyticsContextProvider = analyticsContextProvider,
        )
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureAccessLevelAnalytics(entitlementsProvider, paywall)
        configureAppInfoProvider(appSetInfo, loginStateProvider)
        configureWebViewCustomWebUserAgent()
        configureGlobalUISettings(appConfig)
        configureMraidContextInjection(tokenGateway, privacyPolicyConsent, entitlementsProvider)
        configureReviewPromptManager(appConfig)
        configureBooks(appConfig, adManager, entitlementsProvider)
        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    /**
     * Uses the profile's storage directory when `DataStorage` provides one, otherwise `filesDir`.
     */
    private fun maggioNewsDir(): String =
        DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
            ?: application.filesDir.absolutePath

    /**
     * The returned lambda reads the ad manager when invoked, not when created, and yields null if
     * none is set by then.
     */
    private fun mraidFileProvider(): () -> File? = {
        Provider.adManager.get()?.let { adManager ->
            AdsPrivateApi.getMraidFile(adManager)
        }
    }

    /**
     * Launches that happen in the background write no launch event and do not count toward the
     * review prompt.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    private fun performRemoteDataUpdatesOnForegrounding() {
        // Everything inside requires connectivity. The restart check, news feed update, book
        // styling update and editions feed update are all skipped offline.
        if (networkStateProvider.isInternetConnectionAvailable) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            val appConfig = userProfile.getAppConfig()
            if (appConfig != null) {
                AppUtils.restartAppIfIdentifierHasChanged(
                    application,
                    appConfig.forceForegroundRestartIdentifier,
                )
            }
            // The completion callback ends the coordinator's update and notifies feed observers.
            newsFeedsUpdater.updateNewsFeeds {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()
                updateNewsFeedsNotifier.feedsUpdated()
            }
            BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            editionsStandalone?.updateFeed()
        }
        // Runs even without connectivity.
        updateSavedArticles()
    }

    private fun prepareEditions(appConfig: AppConfig, provider: AsyncProvider): Single<Unit> {
        // Three cases: editions enabled and not yet published builds or reuses an instance and
        // prepares it. An already published instance only gets a fresh token provider. Otherwise
        // an explicit null is stored.
        val editionsSdkEnabled = appConfig.isEditionsSdkEnabled()
        val editionsStandaloneIsSet = Provider.editionsStandalone.isSet
        val editionsErrorTranslationAssets = appConfig.editionsErrorAssetMapping
        val oauth2Config = appConfig.oauth2Config
        val adManager: AdManager = Provider.adManager.get()!!
        val oAuth2LoginManager: OAuth2LoginManager? = provider.oauth2LoginManager.get()
        val entitlementsProvider: EntitlementsProvider? =
            provider.entitlementsProvider.get()
        return when {
            editionsSdkEnabled && !editionsStandaloneIsSet -> {
                launchLogListener.onLogChanged("Initializing editions")

                val editionsTokenProvider = prepareEditionsCreateTokenProvider(
                    oauth2Config,
                    oAuth2LoginManager,
                    entitlementsProvider,
                )

                // Reuses the instance left from an earlier failed launch attempt.
                val editionsStandalone = editionsStandalone ?: EditionsStandalone(
                    application.packageName,
                    editionsTokenProvider,
                    application,
                    adManager,
                    appdataNetworking,
                    userProfile,
                    EditionsDownloadFailurePaywallPresenter(editionsErrorTranslationAssets),
                    toastPoster,
                )
                this.editionsStandalone = editionsStandalone
                // Wraps the suspending `prepare()` in a Single so it can join the launch zip.
                scope.coroutineSingle {
                    editionsStandalone.prepare()
                }
            }

            editionsStandaloneIsSet -> {
                Provider.editionsStandalone.get()?.editions?.updateTokenProvider(
                    prepareEditionsCreateTokenProvider(
                        oauth2Config,
                        oAuth2LoginManager,
                        entitlementsProvider,
                    ),
                )

                Single.just(Unit)
            }

            else -> {
                Provider.editionsStandalone.set(null)
                Single.just(Unit)
            }
        }
    }

    /**
     * An OAuth2 token provider is used only when both the config and the login manager exist.
     * Otherwise an entitlements-based provider is used, even when entitlements are null.
     */
    private fun prepareEditionsCreateTokenProvider(
        oauth2Config: OAuth2Config?,
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): TokenProvider = if (oauth2Config != null && oAuth2LoginManager != null) {
        OAuth2TokenProvider(
            oauth2Config.editionsDownloadToken,
            oAuth2LoginManager,
            scope,
        )
    } else {
        null
    } ?: EditionsTokenProvider(entitlementsProvider)

    /**
     * Runs right after launch without checking connectivity, and unlike the foreground path it
     * does not notify feed observers.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }

        editionsStandalone?.updateFeed()

        updateSavedArticles()
    }

    private fun registerLaunchEvent() {
        // First-launch registration runs on the background executor.
        backgroundExecutor.execute {
            registerFirstLaunchIfNeeded(sharedPreferences)
        }
    }

    private fun setUserTokenInAnalytics(userToken: String) {
        // The user token is added as an analytics attribute and, when the holder is set, to the
        // debug info.
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to userToken))
        AppDebugInfoProviderHolder.appDebugInfoProvider?.setUserToken(userToken)
    }

    private fun setupBookmarks(provider: AsyncProvider) {
        // The authorization identifier is obtained through a lambda, so it is read when the
        // refresher needs it.
        val authorizationTokenRefresher = AuthorizationTokenRefresher(
            appdataNetworking,
            userProfile,
        ) {
            Librarian.getAuthorizationIdentifier(application)
        }
        BookmarksSetup.configureBookmarks(
            application,
            provider,
            userProfile,
            authorizationTokenRefresher,
            appdataNetworking,
        )
    }

    private fun setupOauth2Login(
        appConfig: AppConfig,
        provider: AsyncProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface,
    ): OAuth2LoginManager? {
        // A login manager exists only when the config has an OAuth2 section. Null is stored
        // otherwise.
        val oAuthLoginManager = appConfig.oauth2Config?.let { oAuthConfiguration ->
            OAuth2LoginManager(
                application,
                oAuthConfiguration,
                urlAsyncFactory,
                privacyPolicyConsent,
                scope,
            )
        }
        provider.oauth2LoginManager.set(oAuthLoginManager)
        return oAuthLoginManager
    }

    private fun updateSavedArticles() {
        // Does nothing when `Provider.async` is null or the slot holds no service.
        Provider.async
            ?.savedArticlesService
            ?.get { it?.update() }
    }

    /**
     * `valueOrThrow()` throws when the app set identifier cannot be obtained, and then neither
     * `initApplication` nor `continueLaunch` runs.
     */
    fun init() = scope.launchWithOuterScope {
        val appSetInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()
        initApplication(appConfig, asyncProvider, appSetInfo)
        continueLaunch(appConfig, asyncProvider)
    }

    /**
     * Publishing null first stops other code from reaching the registry during teardown. Disposing
     * the bag ends every subscription added here or by services given `disposeBag`, and cancelling
     * `scope` stops its coroutines.
     */
    suspend fun invalidate() {
        Provider.async = null
        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        accessLevelAnalytics = null
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null

        LibraryAnalytics.reset()

        disposeBag.dispose()
        scope.cancel()
    }

    fun onAppToBackground() {
        // The background event is written before the session ends, so it belongs to the closing
        // session. The news cache is then vacuumed.
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
        vacuumNewsCache(sharedPreferences)
    }

    fun onAppToForeground() {
        // Registration update and entitlements refresh happen on every foregrounding, including
        // the first one.
        notificationsManager.updateRegistration()
        Provider.async?.entitlementsProvider?.get()?.refreshEntitlementsIgnoringExpiry()

        // The first call only sets `appLaunched`. Later calls resume the session, log the return
        // and refresh remote data.
        if (appLaunched) {
            LibraryAnalytics.resumeSession()
            LibraryAnalytics.write(Event.create("Did Move To Foreground"))

            performRemoteDataUpdatesOnForegrounding()
        } else {
            appLaunched = true
        }
    }
}
