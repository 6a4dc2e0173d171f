/*
 * Builds the standalone app's object graph once at launch and then reacts to foreground and
 * background moves. init resolves the app set info and the ad manager, then calls
 * configureDependencies, which builds entitlements, consent, login, analytics, news, paywall,
 * editions and books in dependency order and returns an AsyncProvider. That provider is stored in
 * a field and in Provider.async. init then retries until a Firebase id, an ad user token and the
 * first entitlements refresh are all available, marks the app ready, starts the analytics session
 * and refreshes content. The disposeBag, sharedStateStorage, the download queues, the precacher
 * and the scope are shared across these steps, and invalidate tears them down.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.text.format.DateFormat
import com.google.gson.Gson
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.megabytes
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.googleads.GoogleAmazonBiddingBridge
import fi.selbenix.googleads.GooglePrebidBiddingBridge
import fi.selbenix.maggio.library.ads.AdProviderSetupKt
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.articleassets.ArticleAssetsManager
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListApi
import fi.selbenix.maggio.library.bookshelflist.ListApiCache
import fi.selbenix.maggio.library.bookshelflist.ListApiNetworking
import fi.selbenix.maggio.library.bookshelflist.ListApiParser
import fi.selbenix.maggio.library.bookshelflist.ListApiService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentSetupKt
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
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
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.SingleArticleAssetsSaverKt
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.net.URL
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.chromium.net.CronetEngine

/**
 * Every collaborator is injected. Flows and jobs started here run in scope, which invalidate
 * cancels, so an instance cannot be started again after invalidate.
 */
class StandaloneApp(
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
    private val stringProvider: StringProvider,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    private val launchLogListener: AppLaunchLogForwarder,
    private val appState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val sdkFactory: Richie,
) {

    /**
     * Used only inside init's retry block; its ensureFirebaseId result must resolve before launch
     * continues.
     */
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)

    /**
     * Set by configureArticleAssetsManager and kept only so that invalidate can shut the queue
     * down.
     */
    private var articleAssetQueue: URLDownloadQueue? = null
    /**
     * Set by configureNewsFeedProviderFactory for the same reason: invalidate shuts it down and
     * clears it.
     */
    private var newsFeedQueue: URLDownloadQueue? = null
    /**
     * Stays null until configureDependencies returns in init. Until then updateSavedArticles and
     * the entitlements refresh in onAppToForeground do nothing.
     */
    private var asyncProvider: AsyncProvider? = null
    /**
     * Survives repeated configureNewsNetworking calls. configureNewsNetworking compares its
     * newsFeedUrls with the expected list to decide whether to stop it and start a new one.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    /**
     * configureEditions reuses this instance when it is non-null instead of creating a new one.
     * refreshContentAfterLaunch and onAppToForeground call updateFeed on it.
     */
    private var editionsStandalone: EditionsStandalone? = null
    /**
     * Holds the listener registered on the consent interface in configureAnalytics. invalidate
     * clears it.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null
    /**
     * False until the first onAppToForeground call. That call only flips it, because init already
     * writes the launch event.
     */
    private var appLaunched = false
    /**
     * Set by configureReviewPromptManager and read by onAppLaunched to count app launches.
     */
    private var reviewPromptManager: ReviewPromptManager? = null
    /**
     * Holds the updater created when a saved articles service exists. invalidate clears it.
     */
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

    private val networkStateProvider = NetworkStateProvider(application)
    /**
     * Launch gate: init blocks on this subject until the first entitlements refresh finishes, or
     * until no refresh is needed.
     */
    private val waitForAppLaunchEntitlementsRefresh = SingleSubject.create<Unit>()

    /**
     * Shared with most collaborators built here, so all of their subscriptions end together when
     * invalidate disposes it.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * The same instance goes to the event loggers, both feed transformers, the driver factory and
     * the AsyncProvider, so they all see one user state.
     */
    private val sharedStateStorage = SharedStateStorage()
    private val newsFeedsUpdatedNotifier = NewsFeedsUpdatedNotifier()
    /**
     * Used after launch and on each foreground return to refresh news feeds.
     */
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)

    /**
     * Completes the launch gate at most once. It is called on every entitlements update, and also
     * directly when no refresh is started or when there is no entitlements URL. The isCompleted
     * check keeps the REFRESH_ENTITLEMENTS step from being logged on each later update.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (waitForAppLaunchEntitlementsRefresh.isCompleted()) {
            return
        }
        launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
        waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
    }

    /**
     * Returns null when there is no entitlements provider, which happens when no entitlements URL
     * is configured. newsPaywall may still be null here.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        newsPaywall: NewsPaywall?,
    ): AccessLevelAnalytics? {
        entitlementsProvider ?: return null
        return AccessLevelAnalytics(entitlementsProvider, newsPaywall, disposeBag)
    }

    /**
     * Returns the cached ad manager when one is already stored. Otherwise it fetches the manager
     * and stores it. If the fetch returns null, the !! throws, and init's performWithRetry catches
     * that and tries again every 5 seconds.
     */
    private suspend fun configureAdManager(): AdManager {
        Provider.adManager.get()?.let {
            return it
        }
        val adManager = Richie.ads()!!
        Provider.adManager.set(adManager)
        return adManager
    }

    /**
     * Wires the event loggers and the LibraryAnalytics singleton. It returns, in this order: the
     * context aggregator as provider, the ad analytics provider (which configureDependencies
     * passes on as the context updater), the activity loggers creator, and the previous-screen
     * tracker.
     */
    private fun configureAnalytics(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    ): Tuple4<
        AnalyticsContextProvider,
        AnalyticsContextUpdater,
        ActivityLoggersCreator,
        PreviousScreenAnalyticsDataTracker,
    > {
        // Each call builds a fresh event logger download queue. The consent interface is handed
        // over as a lambda returning the value captured here.
        val (richieEventLogger, analyticsContextAggregator, adAnalyticsProvider) =
            LibraryEventLoggersCreator.createLoggers(
                application,
                appSetInfo,
                userProfile.httpAnalyticsConfiguration,
                URLDownloadQueue("Event logger queue", application),
                UserAgent.getUserAgent(application) ?: "unknown",
                { privacyPolicyConsentInterface },
                appInstallIdentifier,
                sharedStateStorage,
            )
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextAggregator)
        val activityLoggerCreator =
            LibraryEventLoggersCreator.createActivityLoggersCreator(userProfile.httpAnalyticsConfiguration) {
                privacyPolicyConsentInterface
            }
        // The coordinator is registered as a screen tracker listener and also given to
        // LibraryAnalytics, so screen changes reach event screen ids.
        val screenIdCoordinator = ScreenIdCoordinator()
        screenTracker.addListener(screenIdCoordinator)

        LibraryAnalytics.configure(
            richieEventLogger,
            AnalyticsSessionIdCoordinator(),
            screenIdCoordinator,
        )

        // Only the login state at configure time is recorded here.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())

        // CCPAOptOut is true only when a consent interface exists and its accepted key set is
        // empty. For example, no accepted keys gives true. Without a consent interface the
        // attribute is always false.
        if (privacyPolicyConsentInterface != null) {
            // The listener is kept in a field as well as registered, so this object holds a
            // reference to it.
            val listener = ConfigureAnalyticsPrivacyListener()
            privacyPolicyConsentListener = listener
            privacyPolicyConsentInterface.addListener(listener)

            LibraryAnalytics.addExternalAttributes(
                Collections.singletonMap(
                    "CCPAOptOut",
                    privacyPolicyConsentInterface.getAcceptedKeys().isEmpty(),
                ),
            )
        } else {
            LibraryAnalytics.addExternalAttributes(
                Collections.singletonMap("CCPAOptOut", false),
            )
        }

        // The tracker writes through the same LibraryAnalytics instance configured above.
        val screenAnalyticsTracker = PreviousScreenAnalyticsDataTracker(LibraryAnalytics)

        return Tuple4(
            analyticsContextAggregator,
            adAnalyticsProvider,
            activityLoggerCreator,
            screenAnalyticsTracker,
        )
    }

    /**
     * Collects the data for the debug info screen. The access level analytics may be null, and the
     * signed-in flag is a snapshot taken at configure time.
     */
    private fun configureAppInfoProvider(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        accessLevelAnalytics: AccessLevelAnalytics?,
    ): AppDebugInfoProvider {
        var userAgent = UserAgent.getUserAgent(application)
        if (userAgent == null) {
            userAgent = "unknown"
        }
        val appDebugInfoProvider = AppDebugInfoProvider(
            contextProvider = { application },
            userAgent = userAgent,
            appSetIdentifier = appSetInfo.identifier,
            userProfile = userProfile,
        )
        appDebugInfoProvider.accessLevelAnalytics = accessLevelAnalytics
        appDebugInfoProvider.signedIn = loginStateProvider.isUserLoggedIn()
        return appDebugInfoProvider
    }

    /**
     * Returns null when there is no asset feed URL, no storage directory, or the article-assets
     * folder cannot be created. Otherwise it builds a download queue with a 100 MB on-disk cache,
     * stores that queue for invalidate, and starts a refresh before returning the manager.
     */
    private fun configureArticleAssetsManager(configuration: AppConfig): ArticleAssetsManager? {
        val assetFolderUrl = configuration.articleAssetFeedUrl ?: return null
        val storageDir = DataStorage.storageDir(application, userProfile.storageLocation) ?: return null
        val assetsFolder = File(storageDir, "article-assets")
        // mkdirs is only attempted when the folder is missing, because mkdirs returns false for a
        // directory that already exists.
        if (!assetsFolder.exists() && !assetsFolder.mkdirs()) {
            return null
        }
        val urlDownloadQueue = URLDownloadQueue(
            "Article asset queue",
            application,
            cacheConfig = CronetFactory.CacheConfig(
                cacheDir = File(application.cacheDir, "article-assets"),
                cacheSize = megabytes(100),
            ),
        )
        articleAssetQueue = urlDownloadQueue
        val asyncFactory = UrlAsyncFactory(urlDownloadQueue)
        return ArticleAssetsManager(
            assetFolderUrl = assetFolderUrl,
            assetsFolder = assetsFolder,
            urlAsyncFactory = asyncFactory,
            scope = scope,
            sharedPreferences = sharedPreferences,
        ).also {
            it.startRefresh()
        }
    }

    private suspend fun configureBooks(configuration: AppConfig, entitlementsProvider: EntitlementsProvider?) {
        // When books are already set up, the token providers are swapped, the live audio listeners
        // are wired again and the method returns. The controller and live audio player are not
        // recreated on a repeated configure.
        if (Dependencies.hasBooks) {
            // The replacement token provider reads from the entitlements provider passed to this
            // call.
            val updatedTokenProvider: TokenProvider = BooksTokenProvider(entitlementsProvider)
            val controller = Provider.bookLibraryController.get()
            if (controller != null) {
                controller.updateTokenProvider(updatedTokenProvider)
            }
            Provider.liveAudioPlayer.get()?.updateTokenProvider(updatedTokenProvider)
            val bookLibraryController = Provider.bookLibraryController.get()
            val liveAudioPlayer = Provider.liveAudioPlayer.get()
            if (bookLibraryController != null && liveAudioPlayer != null) {
                configureLiveAudioPlayerListeners(bookLibraryController, liveAudioPlayer)
            }
            // Only when neither the controller nor the player exists does a repeated call fall
            // through and build both again.
            if (bookLibraryController != null || liveAudioPlayer != null) {
                return
            }
        }
        if (Dependencies.hasBooks && configuration.hasBooksConfig) {
            // The same resource provider serves as both fonts and colors. Both are null when
            // booksConfig is null.
            val booksResourceProvider = if (configuration.booksConfig != null) {
                BooksResourceProvider(application, userProfile)
            } else {
                null
            }
            val tokenProvider = BooksTokenProvider(entitlementsProvider)

            // The !! throws if the factory returns no controller. Because configureDependencies
            // does not retry, that failure ends init.
            val controller = sdkFactory.books(
                tokenProvider = tokenProvider,
                fonts = booksResourceProvider,
                colors = booksResourceProvider,
                booksListener = ConfigureBooksControllerListener(),
            )!!

            Provider.bookLibraryController.set(controller)

            // Opens the live audio player full screen whenever the books gateway asks to open a
            // LiveAudio player. The subscription lives in disposeBag.
            val liveAudioPlayer = LiveAudioPlayer(application, tokenProvider).also { player ->
                controller.audioPlayerGateway.openAudioPlayer
                    .filter { it is AudioPlayerGateway.OpenAudioPlayer.LiveAudio }
                    .subscribeBy(onNext = {
                        player.openFullscreenPlayer()
                    })
                    .disposeIn(disposeBag)
            }

            // Listeners are wired before the player is published and before the controller starts,
            // so early state changes are not missed.
            configureLiveAudioPlayerListeners(controller, liveAudioPlayer)

            Provider.liveAudioPlayer.set(liveAudioPlayer)

            controller.start()
        } else {
            // Clears both providers so that later lookups see books as disabled.
            Provider.bookLibraryController.set(null)
            Provider.liveAudioPlayer.set(null)
        }
    }

    /**
     * Forwards live audio state changes to the books gateway and audio analytics events to
     * LibraryAnalytics. Each call launches two new collectors in scope. Earlier collectors keep
     * running until scope is cancelled.
     */
    private fun configureLiveAudioPlayerListeners(
        controller: BookLibraryController,
        liveAudioPlayer: LiveAudioPlayer,
    ) {
        liveAudioPlayer.stateEvents
            .onEach { state ->
                controller.audioPlayerGateway.onLiveAudioStateChanged(liveAudioPlayer, state)
            }
            .launchIn(scope)

        liveAudioPlayer.analyticsEvents
            .onEach { event ->
                LibraryAnalytics.write(event)
            }
            .launchIn(scope)
    }

    /**
     * Builds every launch dependency. The order follows data needs: entitlements first, then
     * consent, OAuth2 login and login state, then the saved articles service. Analytics comes
     * next, and its context provider feeds the news factory. The factory feeds news networking,
     * and networking feeds the paywall. Exceptions are not retried here, so any failure ends init.
     */
    private suspend fun configureDependencies(
        configuration: AppConfig,
        appSetInfo: AppSetInfo,
        adManager: AdManager,
    ): AsyncProvider {
        // Saves the restart identifier. onAppToForeground later compares it with the current
        // config's identifier to decide whether to restart the app.
        AppUtils.saveForceForegroundRestartIdentifier(
            applicationContext = application,
            identifier = configuration.forceForegroundRestartIdentifier,
        )
        val (entitlementsProvider, tokenGateway, purchaseInfoProvider) = configureEntitlementsProvider(configuration)
        val privacyPolicyConsentInterface = configurePrivacyPolicyConsent(
            configuration = configuration,
            appSetInfo = appSetInfo,
        )
        // Needs the consent interface, so it runs after configurePrivacyPolicyConsent.
        val oauth2LoginManager = setupOauth2Login(configuration, privacyPolicyConsentInterface)
        // The login state comes from OAuth2 when configured, otherwise from the entitlements JWT.
        val loginStateProvider = configureLoginStateProvider(oauth2LoginManager, entitlementsProvider)

        val savedArticlesService = configureSavedArticlesService(configuration, entitlementsProvider)
        // Needs the login state and consent built above. The returned context provider is then
        // used by the news factory and news networking.
        val (analyticsProvider, adAnalyticsProvider, activityLoggerCreator, screenAnalyticsTracker) =
            configureAnalytics(appSetInfo, loginStateProvider, privacyPolicyConsentInterface)
        val (newsFeedProviderFactory, feedStylingControllerProvider) = configureNewsFeedProviderFactory(
            configuration = configuration,
            savedArticlesService = savedArticlesService,
            entitlementsProvider = entitlementsProvider,
            oauth2LoginManager = oauth2LoginManager,
            analyticsProvider = analyticsProvider,
            adManager = adManager,
        )
        // Both results are null unless a remote article base URL is configured.
        val (settingsNewsCache, newsNetworking) = configureNewsNetworking(
            configuration = configuration,
            analyticsContextProvider = analyticsProvider,
            savedArticlesService = savedArticlesService,
            newsFeedProviderFactory = newsFeedProviderFactory,
        )
        // The paywall fetches article feed entries through newsNetworking, so that must be built
        // first.
        val (newsPaywall, purchaseManagerFactory) = configurePaywall(
            configuration = configuration,
            entitlementsProvider = entitlementsProvider,
            newsNetworking = newsNetworking,
        )
        val bookmarksProvider = setupBookmarks()

        val bannerAdViewProviderRegistry = AdProviderSetupKt.configureBannerAdProviders(
            configuration,
            entitlementsProvider,
            privacyPolicyConsentInterface,
        )

        // Access level analytics, app debug info and the review prompt manager each feed the next,
        // so this order is fixed.
        val accessLevelAnalytics = configureAccessLevelAnalytics(entitlementsProvider, newsPaywall)
        val appInfoProvider = configureAppInfoProvider(
            appSetInfo = appSetInfo,
            loginStateProvider = loginStateProvider,
            accessLevelAnalytics = accessLevelAnalytics,
        )
        // Returns null without a token gateway, which is the case when no entitlements URL is set.
        val newsArticleAnalyticsDataAggregator = configureMraidContextInjection(
            tokenGateway,
            privacyPolicyConsentInterface,
            entitlementsProvider,
        )
        val reviewPromptManager = configureReviewPromptManager(
            configuration = configuration,
            appDebugInfoProvider = appInfoProvider,
        )
        val layoutSpecProvider = LayoutSpecProvider(configuration, assetPackProvider).also { it.init() }
        val articleAssetsManager = configureArticleAssetsManager(configuration)

        // These steps only have side effects. Editions and books suspend and publish their
        // instances through Provider.
        configureNotificationChannels()
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureWebViewCustomWebUserAgent(appInfoProvider)
        configureGlobalUISettings(configuration)
        configureEditions(configuration, oauth2LoginManager, entitlementsProvider, bookmarksProvider)
        configureBooks(configuration, entitlementsProvider)
        configureGoogleAds()

        // Logged only after every configure step has returned.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)

        return AsyncProvider(
            activityLoggersCreator = activityLoggerCreator,
            adViewProviderRegistry = bannerAdViewProviderRegistry,
            analyticsContextUpdater = adAnalyticsProvider,
            analyticsContextProvider = analyticsProvider,
            appDebugInfoProvider = appInfoProvider,
            articleAssetsManager = articleAssetsManager,
            bookmarksProvider = bookmarksProvider,
            layoutSpecProvider = layoutSpecProvider,
            entitlementsProvider = entitlementsProvider,
            loginStateProvider = loginStateProvider,
            newsArticleAnalyticsDataAggregator = newsArticleAnalyticsDataAggregator,
            newsFeedProviderFactory = newsFeedProviderFactory,
            newsFeedsUpdatedNotifier = newsFeedsUpdatedNotifier,
            newsNetworking = newsNetworking,
            oauth2LoginManager = oauth2LoginManager,
            paywall = newsPaywall,
            previousScreenAnalyticsDataTracker = screenAnalyticsTracker,
            privacyPolicyConsent = privacyPolicyConsentInterface,
            purchaseInfoProvider = purchaseInfoProvider,
            purchaseManagerFactory = purchaseManagerFactory,
            reviewPromptManager = reviewPromptManager,
            savedArticlesService = savedArticlesService,
            settingsNewsCache = settingsNewsCache,
            sharedStateStorage = sharedStateStorage,
            applicationConfig = configuration,
            tokenGateway = tokenGateway,
            feedStylingControllerProvider = feedStylingControllerProvider,
        )
    }

    /**
     * Handles three cases. If editions are enabled but not yet published, it creates them (or
     * reuses the held instance) and publishes them. If already published, it only swaps in a new
     * token provider. If disabled and unpublished, it clears the provider.
     */
    private suspend fun configureEditions(
        configuration: AppConfig,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
        bookmarksProvider: BookmarksProvider?,
    ) {
        val isEditionsSdkEnabled = configuration.isEditionsSdkEnabled()
        val isEditionsSdkConfigured = Provider.editionsStandalone.isSet

        val editionsErrorAssetMapping = configuration.editionsErrorAssetMapping
        val oauth2Config = configuration.oauth2Config

        if (isEditionsSdkEnabled && !isEditionsSdkConfigured) {
            val tokenProvider = createTokenProvider(oauth2Config, oauth2LoginManager, entitlementsProvider)
            // The new instance gets its own MainScope rather than the injected scope, so
            // cancelling scope in invalidate does not cancel it.
            val standalone = editionsStandalone ?: EditionsStandalone.create(
                factory = sdkFactory,
                editionsTokenProvider = tokenProvider,
                applicationContext = application,
                userProfile = userProfile,
                editionDownloadFailurePaywallPresenter = EditionsDownloadFailurePaywallPresenter(
                    editionsErrorAssetMapping = editionsErrorAssetMapping,
                ),
                toastPoster = toastPoster,
                stringProvider = stringProvider,
                bookmarksProvider = bookmarksProvider,
                scope = MainScope(),
            )
            editionsStandalone = standalone
            Provider.editionsStandalone.set(standalone)
        } else if (isEditionsSdkConfigured) {
            Provider.editionsStandalone.get()?.editions
                ?.updateTokenProvider(
                    createTokenProvider(oauth2Config, oauth2LoginManager, entitlementsProvider),
                )
        } else {
            Provider.editionsStandalone.set(null)
        }
    }

    /**
     * Uses the OAuth2 token provider only when both the config and the login manager exist, and
     * falls back to the entitlements-based provider otherwise. Since setupOauth2Login returns null
     * exactly when oauth2Config is null, the two arguments are present or absent together in
     * configureDependencies.
     */
    private fun createTokenProvider(
        oauth2Config: OAuth2Config?,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): TokenProvider {
        return if (oauth2Config != null && oauth2LoginManager != null) {
            OAuth2TokenProvider(
                editionsDownloadToken = oauth2Config.editionsDownloadToken,
                loginManager = oauth2LoginManager,
                scope = scope,
            )
        } else {
            EditionsTokenProvider(entitlementsProvider)
        }
    }

    /**
     * Without an entitlements URL, all three results are null except for the launch gate, which is
     * released at once. With a URL, the provider is built, its update, analytics and 401 streams
     * are subscribed, and a refresh that ignores expiry is started.
     */
    private fun configureEntitlementsProvider(
        configuration: AppConfig,
    ): Triple<EntitlementsProvider?, TokenGateway?, PurchaseInfoProvider?> {
        var entitlementsProvider: EntitlementsProvider? = null
        var purchaseInfoProvider: PurchaseInfoProvider? = null
        val tokenGateway: TokenGateway?

        val entitlementsUrl = configuration.entitlementsUrl
        if (entitlementsUrl != null) {
            UserProfilePurchasedProductsGateway.INSTANCE.configure(userProfile)

            // The check runs at each update attempt. With the disable flag true and the app in
            // background it blocks network updates. With the flag false, or the app in foreground,
            // updates are allowed.
            val shouldEntitlementsUpdate = {
                configuration.disableEntitlementsRefreshInBackground == false ||
                    applicationLifecycle.appInBackground == false
            }

            val defaultGson: Gson = GsonProvider.INSTANCE.defaultGson
            tokenGateway = DistFreeTokenGateway(userProfile)
            entitlementsProvider = EntitlementsProvider(
                endpoint = EntitlementsEndpoint.create(
                    entitlementsUrl = entitlementsUrl,
                    requestMethod = configuration.entitlementsMethod,
                ),
                downloadFactory = urlAsyncFactory,
                tokenGateway = tokenGateway,
                purchasedProductsGateway = UserProfilePurchasedProductsGateway.INSTANCE,
                gson = defaultGson,
                entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(application, defaultGson),
                allowNetworkUpdate = shouldEntitlementsUpdate,
                scope = scope,
            )

            // Every update tries to release the launch gate, but only the first one changes
            // anything.
            entitlementsProvider.entitlementsUpdate.subscribeBy(onNext = {
                appLaunchEntitlementsRefreshCompleted()
            }).disposeIn(disposeBag)

            // Anonymous entitlement data is merged into every later analytics event as external
            // attributes.
            entitlementsProvider.analyticsDataObservable
                .subscribeBy(onNext = { anonymousData -> LibraryAnalytics.addExternalAttributes(anonymousData) })
                .disposeIn(disposeBag)

            // An HTTP 401 from the entitlements endpoint logs the user out.
            entitlementsProvider.unauthorizedResponseObservable
                .subscribeBy(onNext = {
                    LogOutInteractor().logOut(true)
                    Log.debug { "Force logout because entitlements update got HTTP 401" }
                })
                .disposeIn(disposeBag)

            // Built only when the paywall configuration lists IAP products.
            purchaseInfoProvider = configuration.paywallConfiguration?.iapProducts
                ?.let { iapProducts ->
                    PurchaseInfoProviderImpl(UserProfilePurchasedProductsGateway.INSTANCE, iapProducts)
                }

            // A false result releases the launch gate immediately, instead of waiting for
            // entitlementsUpdate to emit.
            if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
                appLaunchEntitlementsRefreshCompleted()
            }
        } else {
            tokenGateway = null
            // With no entitlements URL there is nothing to wait for, so init must not block on the
            // gate.
            appLaunchEntitlementsRefreshCompleted()
        }

        return Triple(entitlementsProvider, tokenGateway, purchaseInfoProvider)
    }

    /**
     * Sets the custom tabs tint only when a library tint color is configured, resolved for the
     * theme active at configure time.
     */
    private fun configureGlobalUISettings(configuration: AppConfig) {
        configuration.colorsConfiguration?.libraryTintColor?.let { tintColor ->
            CommonIntentLauncher.configureCommonIntentLauncher(
                customTabsTintColor = tintColor.colorForCurrentTheme(application),
            )
        }
    }

    /**
     * Both bidding bridges are set up from string resources. A blank APS id skips the first
     * bridge, and the prebid bridge needs both its server URL and its account id to be non-blank.
     */
    private fun configureGoogleAds() {
        if (Dependencies.hasGoogleAds) {
            val amazonApsId = application.getString(R.string.richie_aps_app_id)
            if (amazonApsId.isNotBlank()) {
                GoogleAmazonBiddingBridge.configure(amazonApsId, application)
            }
            val prebidServerUrl = application.getString(R.string.richie_prebid_server_url)
            val prebidAccountId = application.getString(R.string.richie_prebid_account_id)
            if (prebidServerUrl.isNotBlank() && prebidAccountId.isNotBlank()) {
                GooglePrebidBiddingBridge.configure(prebidAccountId, prebidServerUrl, application)
            }
        }
    }

    /**
     * The flow has no replay buffer, so emissions with no collector are dropped. initialValue
     * gives the provider the starting token. The OAuth2 path re-emits the current access token on
     * each credentials change. The other path re-emits the entitlements JWT on each jwtObservable
     * event. Both paths attach the same listener type.
     */
    private fun configureLoginStateProvider(
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider {
        val loginStateFlow = MutableSharedFlow<String?>()
        return if (oauth2LoginManager != null) {
            oauth2LoginManager.credentialsDidChangeFlow.onEach {
                loginStateFlow.emit(oauth2LoginManager.getCurrentAccessToken())
            }.launchIn(scope)
            LoginStateProvider(
                initialValue = oauth2LoginManager.getCurrentAccessToken(),
                loginStateFlow = loginStateFlow.asSharedFlow(),
                tokenRefreshCallback = { oauth2LoginManager.refresh() },
                userNameGetter = { oauth2LoginManager.getUserName() },
                scope = scope,
                oAuth2LoginManager = oauth2LoginManager,
            ).also { provider -> provider.addLoginStateListener(ConfigureLoginStateProviderListener()) }
        } else {
            entitlementsProvider?.jwtObservable?.subscribeBy(onNext = { _ ->
                scope.launch {
                    // Runs on scope because emit suspends while the Rx callback does not.
                    loginStateFlow.emit(entitlementsProvider?.jwt)
                }
            })?.disposeIn(disposeBag)
            // Without an entitlements provider the initial value is null and refreshing does
            // nothing, so the user is reported as logged out.
            return LoginStateProvider(
                initialValue = entitlementsProvider?.jwt,
                loginStateFlow = loginStateFlow.asSharedFlow(),
                tokenRefreshCallback = { entitlementsProvider?.forceRefreshEntitlements() },
                userNameGetter = { userProfile.userName },
                scope = scope,
                oAuth2LoginManager = null,
            ).also { provider -> provider.addLoginStateListener(ConfigureLoginStateProviderListener()) }
        }
    }

    /**
     * Needs a token gateway. Consent and entitlements are passed through and may be null.
     */
    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsArticleAnalyticsDataAggregator? {
        return tokenGateway?.let {
            return NewsArticleAnalyticsDataAggregator(
                tokenGateway,
                privacyPolicyConsent,
                entitlementsProvider,
            )
        }
    }

    /**
     * Builds the news feed download queue with a 100 MB cache and stores it for invalidate. It
     * then builds the factory's config lookups, the merge caller and the article driver factory,
     * and returns the factory together with a styling provider that creates controllers from that
     * driver factory.
     */
    private fun configureNewsFeedProviderFactory(
        configuration: AppConfig,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oauth2LoginManager: OAuth2LoginManager?,
        analyticsProvider: AnalyticsContextProvider,
        adManager: AdManager,
    ): Pair<NewsFeedProviderFactory, FeedStylingControllerProvider> {
        val urlDownloadQueue = URLDownloadQueue(
            "news_feeds",
            application,
            cacheConfig = CronetFactory.CacheConfig(
                cacheDir = File(application.cacheDir, "news-feeds"),
                cacheSize = megabytes(100),
            ),
        ).also { newsFeedQueue = it }

        // Deletes the maggionews directory under filesDir and everything in it on every call.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        val configurations = userProfile.tabConfigurations
        // A transformer is created only for non-blank filter JS. Otherwise the factory gets null.
        val jsTransformer = configuration.newsConfig?.feedFilterFunctionJs
            ?.takeIf { it.isNotBlank() }
            ?.let { FeedTransformer(it, analyticsProvider, sharedStateStorage) }
        // The three lookups capture the tab configuration array read at this call, so later
        // profile changes are not seen by them.
        val findNewsFeedClientConfig = { urlString: String? ->
            findFeedClientConfig(configurations, urlString)
        }
        val findFeedMergeConfig = { feedIdentifier: String? ->
            findFeedMergeConfig(configurations, feedIdentifier)
        }
        val findFeedUrl = { feedIdentifier: String? ->
            findFeedUrl(configurations, feedIdentifier)
        }
        // Collects the names of EDITABLE_FEED tab groups. For groups A (EDITABLE_FEED) and B (any
        // other type) this gives ["A"]. The result is null when there are no tab groups.
        val editableFeedIdentifiers = configuration.tabGroups?.mapNotNull {
            when (it.type) {
                TabGroupConfig.Type.EDITABLE_FEED -> it.name
                else -> null
            }
        }
        val urlDownloader = ImpressionBeaconPoster.makeURLDownloading(urlDownloadQueue)
        // Only the first asset pack emission is used. Merge callers receive a Single built from
        // it.
        val mergeAssetAccess = assetPackProvider.assetPackObservable
            .take(1)
            .singleOrError()
            .map { MergeAssetAccess.newWithAssetPack(it) }
        val mergeTileCallerFactory = MergeCallerFactory(
            assetAccess = mergeAssetAccess,
            scheduler = Schedulers.computation(),
            urlSingleFactory = UrlSingleFactory.make(urlDownloadQueue),
        )
        // Falls back to filesDir when the storage location gives no news directory.
        val savedArticlesCacheDirectory =
            DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
                ?: application.filesDir.absolutePath

        val newsFeedProviderFactory = NewsFeedProviderFactory(
            downloadQueue = urlDownloadQueue,
            mraidFileProvider = { AdsPrivateApi.getMraidFile(adManager) },
            assetsBaseDir = savedArticlesCacheDirectory,
            feedTransformer = jsTransformer,
            newsFeedConfigProvider = findNewsFeedClientConfig,
            mergeConfigProvider = findFeedMergeConfig,
            feedUrlProvider = findFeedUrl,
            mergeCallerFactory = mergeTileCallerFactory,
            localTabGroupIds = editableFeedIdentifiers,
            impressionBeaconPoster = urlDownloader,
            appLifecycle = applicationLifecycle,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oauth2LoginManager,
            disposeBag = disposeBag,
            scope = scope,
            sharedStateStorage = sharedStateStorage,
        )
        // Without a saved articles service, drivers get a default SavedArticles.
        val savedArticles = savedArticlesService?.let {
            SavedArticles(
                articlesObservable = it.articles,
                toggleArticle = it::toggleArticle,
            )
        } ?: SavedArticles()
        // The 24-hour setting is read once here. A later system change is not picked up until the
        // next configure.
        val dateFormatter = NewsArticleDateFormatter(
            DateFormatter(
                DateFormat.is24HourFormat(application.applicationContext),
                stringProvider,
            ),
            stringProvider,
        )
        val driverFactory = DriverFactory(
            dateFormatter = dateFormatter,
            clock = NormalClock(),
            analytics = LibraryAnalytics,
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
            userState = sharedStateStorage,
            stringProvider = stringProvider,
        )

        val feedStylingControllerProvider = FeedStylingControllerProvider()

        // Every controller built from this factory shares the single driverFactory created above.
        feedStylingControllerProvider.setFactory {
            FeedStylingController(driverFactory)
        }

        return Pair(newsFeedProviderFactory, feedStylingControllerProvider)
    }

    private fun configureNewsNetworking(
        configuration: AppConfig,
        analyticsContextProvider: AnalyticsContextProvider?,
        savedArticlesService: SavedArticlesService?,
        newsFeedProviderFactory: NewsFeedProviderFactory?,
    ): Pair<SettingsNewsCache?, NewsNetworking?> {
        // Returns (null, null) when there is no factory or no remote article base URL. Otherwise
        // it builds NewsNetworking on the Cronet engine. With a news cache, it also keeps the
        // offline precacher in line with the configured feed URLs and wraps a manual precacher in
        // SettingsNewsCache.
        return if (newsFeedProviderFactory != null) {
            var settingsNewsCache: SettingsNewsCache? = null
            // The news cache is created at most once and then shared through Provider. It is
            // created before the base URL check, so it exists even when this call returns (null,
            // null).
            val newsCache = Provider.newsCache.getOrSet { createNewsCache() }
            val remoteDownloadBaseUrl = configuration.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
                ?: return Pair(null, null)
            val newsFeedFilterFunction = configuration.newsConfig?.feedFilterFunctionJs
                ?.takeIf { it.isNotBlank() }
                ?.let {
                FeedTransformer(it, analyticsContextProvider, sharedStateStorage)
            }
            // Images are asked for scaled to fit the largest screen size used for the cache, at
            // pixel ratio 1.
            val maxScreenSize = SingleArticleAssetsSaverKt.maxScreenSizeForNewsCache(application)
            val newsNetworking = NewsNetworking(
                connectionProvider = NewsNetworking.CronetConnectionProvider(cronetEngine),
                feedTransformer = newsFeedFilterFunction,
                remoteArticlesDownloadBaseURL = remoteDownloadBaseUrl,
                newsCache = newsCache,
                scaledUrlProvider = { url: String ->
                    ScaledImageUrlProvider.scaledImageUrl(
                        imageUrl = url,
                        intSize = maxScreenSize,
                        pixelRatio = 1,
                        mode = ScaledImageUrlProvider.ScaledImageMode.FIT,
                    )
                },
            )
            if (newsCache != null) {
                // A lambda, so the manual precacher can recompute the URLs later. The list is
                // sorted, so that the comparison below does not depend on tab order.
                val expectedFeedUrls = { newsFeedUrls(configuration) }
                val currentFeedUrls = newsOfflinePrecacher?.newsFeedUrls
                // The precacher is restarted only when the feed URL list changes. Two tabs
                // swapping places give the same sorted list and keep the running precacher. A
                // first call always starts one, because the held list is null.
                if (expectedFeedUrls() != currentFeedUrls) {
                    newsOfflinePrecacher?.stop()
                    newsOfflinePrecacher = NewsOfflinePrecacher(
                        application,
                        newsCache,
                        expectedFeedUrls(),
                        newsNetworking,
                        NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        { savedArticleIds(savedArticlesService) },
                        scope,
                    ).also { it.start() }
                }
                // A new manual precacher is made on every call. It resolves each URL to a provider
                // through newsFeedProviderFor.
                val newsOfflinePrecacher = ManualNewsOfflinePrecacher(
                    context = application,
                    newsCache = newsCache,
                    newsNetworking = newsNetworking,
                    scope = scope,
                    providerFactory = { url -> newsFeedProviderFor(configuration, newsFeedProviderFactory, url) },
                    newsFeedUrls = expectedFeedUrls,
                )
                // Stays null when there is no news cache, so settings have no cache controls.
                settingsNewsCache = SettingsNewsCache(
                    scope = scope,
                    writer = LibraryAnalytics,
                    newsCache = newsCache,
                    offlineCacher = newsOfflinePrecacher,
                )
            }
            Pair(settingsNewsCache, newsNetworking)
        } else {
            return Pair(null, null)
        }
    }

    /**
     * Creates the default push channel with a localized name and deletes the download channel and
     * the old default channel.
     */
    private fun configureNotificationChannels() {
        val pushChannelId = application.getString(R.string.default_notification_channel_id)
        val pushChannelName = stringProvider.getString(R.string.ui_default_notification_channel_name)
        NotificationUtils.configureNotificationChannel(
            applicationContext = application,
            channelId = pushChannelId,
            name = pushChannelName,
            isDownloadNotification = false,
        )

        val downloadChannelId = application.getString(R.string.downloads_notification_channel_id)
        NotificationUtils.deleteNotificationChannel(application, downloadChannelId)

        val oldChannelId = application.getString(R.string.old_default_notification_channel_id)
        NotificationUtils.deleteNotificationChannel(application, oldChannelId)
    }

    /**
     * Both results require a paywall configuration and an entitlements provider. The purchase
     * manager factory also needs at least one subscription product id. For an empty product list
     * the result is null.
     */
    private fun configurePaywall(
        configuration: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
        newsNetworking: NewsNetworking?,
    ): Pair<NewsPaywall?, PurchaseManagerFactory?> {
        var newsPaywall: NewsPaywall? = null
        var purchaseManagerFactory: PurchaseManagerFactory? = null

        val paywallConfiguration = configuration.paywallConfiguration
        if (paywallConfiguration != null && entitlementsProvider != null) {
            newsPaywall = NewsPaywall.create(
                context = application,
                config = paywallConfiguration.newsPaywallMeterConfig,
                articleFeedArticleSingle = { article -> articleFeedSingle(newsNetworking, article) },
                entitlementsProvider = entitlementsProvider,
                compositeDisposable = disposeBag,
            )
            purchaseManagerFactory = paywallConfiguration.iapProducts?.subscriptionProducts
                ?.map { product -> product.identifier }
                ?.takeIf { it.isNotEmpty() }
                ?.let { products ->
                    PurchaseManagerFactory(
                        subscriptionProductIdentifiers = products.toTypedArray(),
                    )
                }
        }

        return Pair(newsPaywall, purchaseManagerFactory)
    }

    /**
     * Builds the consent interface from the privacy policy and external CMP settings. It may
     * return null, and downstream code treats null as no consent interface.
     */
    private fun configurePrivacyPolicyConsent(
        configuration: AppConfig,
        appSetInfo: AppSetInfo,
    ) = PrivacyPolicyConsentSetupKt.createPrivacyPolicyConsent(
        configuration.privacyPolicyConfiguration,
        configuration.externalCmpConfig,
        application,
        sharedPreferences,
        appSetInfo,
    )

    /**
     * Built only when a review prompt config exists. The instance is also stored in the field so
     * that onAppLaunched can count launches.
     */
    private fun configureReviewPromptManager(
        configuration: AppConfig,
        appDebugInfoProvider: AppDebugInfoProvider,
    ): ReviewPromptManager? {
        return configuration.reviewPromptConfig?.let {
            ReviewPromptManager(
                it,
                sharedPreferences,
                appDebugInfoProvider,
            ).also { it ->
                reviewPromptManager = it
            }
        }
    }

    /**
     * Without a saved articles service no updater is created, and the field keeps its previous
     * value.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        if (savedArticlesService != null) {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile = userProfile,
                savedArticlesIdentifiersObservable = savedArticlesService.articles,
                compositeDisposable = disposeBag,
            )
        }
    }

    /**
     * Needs both a "saved-articles" list id and a bookshelf base URL, and returns null otherwise.
     * The list API reads the entitlements JWT on each request through a lambda. Its networking
     * goes through appdataNetworking, and its cache sits under cacheDir.
     */
    private fun configureSavedArticlesService(
        configuration: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
    ): SavedArticlesService? {
        val listId = configuration.bookshelfListConfig?.listIds?.get("saved-articles")
        if (listId != null) {
            val baseUrl = configuration.bookshelfListConfig?.baseUrl
            if (baseUrl != null) {
                val json = JsonSerialization.default
                // Each JWT change asks for a saved articles update. Before init stores
                // asyncProvider, this has no effect.
                entitlementsProvider?.jwtObservable
                    ?.subscribeBy(onNext = { updateSavedArticles() })
                    ?.disposeIn(disposeBag)
                val api = ListApi(
                    baseUrl,
                    json,
                    { entitlementsProvider?.jwt },
                )
                val parser = ListApiParser(json)
                val networking = ListApiNetworking(
                    api,
                    UrlSingleFactory.make(appdataNetworking),
                    parser,
                )
                val listApiService = ListApiService(
                    id = listId,
                    version = 10,
                    networking = networking,
                    parser = parser,
                    cache = ListApiCache(File(application.cacheDir, "saved-articles-cache")),
                    disposables = disposeBag,
                )
                return SavedArticlesService(
                    listApiService = listApiService,
                    toastPoster = toastPoster,
                    compositeDisposable = disposeBag,
                    stringProvider = stringProvider,
                )
            }
        }
        return null
    }

    /**
     * The WebView user agent uses the app name and version from the debug info provider.
     */
    private fun configureWebViewCustomWebUserAgent(appInfoProvider: AppDebugInfoProvider) {
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            applicationContext = application,
            richieBuildNumber = "2026020250",
            richieAppName = appInfoProvider.appName,
            richieVersionNumber = appInfoProvider.versionNumber,
        )
    }

    /**
     * Returns null when the storage location has no news cache file. Otherwise it first deletes a
     * file named newscache.db in the same directory, then opens the database at the given file and
     * calls create before handing the cache out.
     */
    private fun createNewsCache(): NewsCache? {
        val newsCacheLocation = DataStorage.newsCacheFile(application, userProfile.storageLocation)
        return newsCacheLocation?.let { storageFile ->
            File(storageFile.parentFile, "newscache.db").delete()
            val database = NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(storageFile))
            val newsCache = NewsCache(database)
            newsCache.create()
            newsCache
        }
    }

    /**
     * Turns the ad manager's token callback into a suspend call. Success logs GET_USER_TOKEN and
     * resumes with the token. Failure resumes with an exception carrying the USER_TOKEN error
     * code, which init's retry loop reports. The listener must call back exactly once, since
     * resuming a continuation twice throws.
     */
    private suspend fun getUserToken(): String {
        val adManager = Provider.adManager.value()
        return suspendCoroutine { continuation ->
            AdsPrivateApi.getUserToken(adManager, object : IAnalyticsUserTokenDownloader.TokenListener {
                override fun onReceivedToken(token: String) {
                    launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
                    continuation.resume(token)
                }

                override fun onFailedTokenDownload() {
                    Log.error("could not get user token")
                    continuation.resumeWithException(Exception(LaunchError.USER_TOKEN.code))
                }
            })
        }
    }

    /**
     * Writes the launch event and counts the launch for review prompts only when the app starts in
     * the foreground.
     */
    private fun onAppLaunched() {
        if (applicationLifecycle.appInBackground.not()) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * Runs operation once. After each failure it logs the error, reports the message (or the
     * UNKNOWN code) to appState, waits 5000 ms and tries again. It never rethrows. It only returns
     * a result, so an operation that always fails keeps the caller waiting. For example, two
     * failures followed by a success give two reports and about 10 seconds of delay. Cancelling
     * scope makes delay throw, which ends the loop.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun <T> performWithRetry(operation: suspend () -> T): T {
        try {
            return operation()
        } catch (exception: Exception) {

            var lastException = exception
            do {
                Log.error("Could not get everything required for launch, retrying ($lastException)")
                appState.onAppInitializationFailed(lastException.message ?: LaunchError.UNKNOWN.code)
                delay(5000)
                try {
                    return operation()
                } catch (innerException: Exception) {
                    lastException = innerException
                }
            } while (true)
        }
    }

    /**
     * Marks remote data as updating until the news feed update finishes, then updates editions and
     * saved articles. Unlike the foreground path, it does not notify newsFeedsUpdatedNotifier.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    /**
     * The token becomes a device identifier attribute on every later analytics event and is shown
     * on the debug info screen.
     */
    private fun setUserTokenInAnalytics(appDebugInfoProvider: AppDebugInfoProvider, userToken: String) {
        LibraryAnalytics.addExternalAttributes(Collections.singletonMap("RichieDeviceIdentifier", userToken))
        appDebugInfoProvider.userToken = userToken
    }

    /**
     * The token refresher reads the authorization identifier lazily through a lambda. The
     * bookmarks setup may return null.
     */
    private fun setupBookmarks(): BookmarksProvider? {
        val authorizationTokenRefresher = AuthorizationTokenRefresher(
            appdataNetworking,
            userProfile,
            { Librarian.getAuthorizationIdentifier(application) },
        )
        return BookmarksSetup.configureBookmarks(
            application,
            userProfile,
            authorizationTokenRefresher,
            appdataNetworking,
        )
    }

    /**
     * Returns null exactly when there is no OAuth2 config. That null then selects the entitlements
     * paths in the login state and token providers.
     */
    private fun setupOauth2Login(
        configuration: AppConfig,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    ): OAuth2LoginManager? {
        val oauth2Config = configuration.oauth2Config ?: return null
        val oAuth2LoginManager = OAuth2LoginManager(
            context = application,
            config = oauth2Config,
            urlFactory = urlAsyncFactory,
            privacyPolicyConsent = privacyPolicyConsent,
            scope = scope,
        )
        return oAuth2LoginManager
    }

    /**
     * Does nothing until init has stored asyncProvider, or when there is no saved articles
     * service.
     */
    private fun updateSavedArticles() {
        asyncProvider?.savedArticlesService?.update()
    }

    /**
     * Launch sequence. A failure to get the app set id is not retried and ends init. The ad
     * manager is retried. Dependencies are built and published before the readiness wait. The
     * ready state, session start, launch event and content refresh follow only after the retry
     * block succeeds.
     */
    suspend fun init() {
        val appSetInfo = AppSetIdProvider.INSTANCE.appSetIdentifier(application).valueOrThrow()
        val adManager = performWithRetry { configureAdManager() }

        val asyncProvider = configureDependencies(
            configuration = appConfig,
            appSetInfo = appSetInfo,
            adManager = adManager,
        )
        // Stored before the readiness wait, so JWT-triggered saved article updates and foreground
        // refreshes can already reach it.
        this.asyncProvider = asyncProvider
        Provider.async = asyncProvider

        // On any failure the whole block runs again, so the Firebase id and the user token are
        // both requested again. The entitlements wait resolves at once if the gate is already
        // complete.
        performWithRetry {
            firebaseTokenUpdateListener.ensureFirebaseId().valueOrThrow()
            val userToken = getUserToken()
            waitForAppLaunchEntitlementsRefresh.valueOrThrow()
            setUserTokenInAnalytics(asyncProvider.appDebugInfoProvider, userToken)
        }
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        appState.onAppReadyToLaunch()

        LibraryAnalytics.startSession()
        onAppLaunched()

        refreshContentAfterLaunch()

        UIEventHelperKt.registerFirstLaunchIfNeeded(sharedPreferences)
    }

    /**
     * Clears the published provider first, shuts down both download queues, and stops and clears
     * the precacher and the other held instances. It then resets analytics, disposes every shared
     * subscription and finally cancels scope, which stops all flow collectors launched in it.
     */
    suspend fun invalidate() {
        Provider.async = null
        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        articleAssetQueue?.shutDown()
        articleAssetQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null
        LibraryAnalytics.reset()
        disposeBag.dispose()
        scope.cancel()
    }

    /**
     * Ends the analytics session and vacuums the news cache on a new MainScope that is independent
     * of scope.
     */
    fun onAppToBackground() {
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
        vacuumNewsCache(sharedPreferences, MainScope())
    }

    /**
     * Notification registration and the entitlements refresh run on every call. The first call
     * then only records that the app has launched, because init writes the launch event. Later
     * calls resume the session and, only when online, check for a forced restart and refresh
     * feeds, book styling and editions. Saved articles are updated even when offline.
     */
    fun onAppToForeground() {
        notificationsManager.updateRegistration()
        asyncProvider?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()

        if (!appLaunched) {
            appLaunched = true
            return
        }
        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))

        if (networkStateProvider.isInternetConnectionAvailable()) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            // Restarts the app when the current config's identifier differs from the one saved
            // during configuration.
            userProfile.appConfig?.let { currentAppConfig ->
                AppUtils.restartAppIfIdentifierHasChanged(
                    applicationContext = application,
                    currentIdentifier = currentAppConfig.forceForegroundRestartIdentifier,
                )
            }

            // Unlike the launch refresh, listeners are also told that feeds were updated.
            newsFeedsUpdater.updateNewsFeeds {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()
                newsFeedsUpdatedNotifier.feedsUpdated()
            }

            val bookLibrary = BooksGateway.bookLibraryController()
            bookLibrary?.updateColorsAndFonts()

            editionsStandalone?.updateFeed()
        }
        updateSavedArticles()
    }

    /**
     * Takes the first tab whose identifier matches. Returns null when the tabs are null, nothing
     * matches, or the tab has no news feed config.
     */
    private fun findFeedUrl(tabConfigurations: Array<TabConfiguration>?, feedIdentifier: String?): String? {
        return tabConfigurations?.find { it.identifier == feedIdentifier }?.newsFeedConfig?.url
    }

    /**
     * Same lookup as findFeedUrl, returning the matched tab's merge configuration instead of its
     * URL.
     */
    private fun findFeedMergeConfig(
        tabConfigurations: Array<TabConfiguration>?,
        feedIdentifier: String?,
    ): NewsFeedMergeConfiguration? {
        return tabConfigurations?.find { it.identifier == feedIdentifier }?.newsFeedConfig?.mergeConfig
    }

    /**
     * Matches on the feed URL string rather than the tab identifier, looking only at tabs that
     * have a news feed config.
     */
    private fun findFeedClientConfig(
        tabConfigurations: Array<TabConfiguration>?,
        urlString: String?,
    ): NewsFeedClientConfiguration? {
        return tabConfigurations?.mapNotNull { it.newsFeedConfig }?.find { it.url == urlString }
    }

    /**
     * Parses every tab's feed URL and sorts by string form, so equal sets compare equal in
     * configureNewsNetworking. A malformed URL makes the URL constructor throw. Returns an empty
     * list when there are no tab configurations.
     */
    private fun newsFeedUrls(configuration: AppConfig): List<URL> {
        return configuration.tabConfigurations?.mapNotNull { it.newsFeedConfig }
            ?.map { URL(it.url) }
            ?.sortedBy { it.toString() }
            ?: Collections.emptyList()
    }

    /**
     * Returns the service's current article ids, or an empty set when there is no service or no
     * value yet.
     */
    private fun savedArticleIds(savedArticlesService: SavedArticlesService?): Collection<String> {
        return savedArticlesService?.articles?.value ?: Collections.emptySet()
    }

    /**
     * Parses each tab's feed URL, takes the first one equal to url, and asks the factory for its
     * provider. Returns null when no tab matches.
     */
    private fun newsFeedProviderFor(
        configuration: AppConfig,
        newsFeedProviderFactory: NewsFeedProviderFactory,
        url: URL,
    ): NewsFeedProvider? {
        val newsFeedConfig = configuration.tabConfigurations?.find { tabConfiguration ->
            val feedUrl = tabConfiguration.newsFeedConfig?.url
            val tabUrl = if (tabConfiguration.newsFeedConfig != null && feedUrl != null) {
                URL(feedUrl)
            } else {
                null
            }
            tabUrl == url
        }?.newsFeedConfig
        return newsFeedConfig?.let { newsFeedProviderFactory.getNewsFeedProvider(it) }
    }

    /**
     * Returns the feed article for the given news article, or a failing Single when news
     * networking was not configured.
     */
    private fun articleFeedSingle(
        newsNetworking: NewsNetworking?,
        article: NewsArticle,
    ): Single<NewsArticleFeedArticle> {
        return (newsNetworking?.articleFeedArticle(article)?.map { it.article })
            ?: Single.error(IllegalStateException("News networking not configured"))
    }
}
