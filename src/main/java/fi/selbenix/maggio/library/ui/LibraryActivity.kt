/*
 * Builds and wires the library screen. onCreate checks that an asynchronous provider exists,
 * inflates the layout, then builds the purchase, paywall, navigation, link-opening, books and
 * live-audio pieces, publishing most of them into Provider slots owned by this activity. One
 * FragmentPresenter, one PaywallIapContext and one NavigationCoordinator are shared by several of
 * these pieces. Rx subscriptions go into a single CompositeDisposable. onResume runs the
 * launch-intent check, shows any config alert and re-offers the privacy and welcome views.
 * onDestroy releases and clears what onCreate set up.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.insets.ColorProtection
import androidx.core.view.insets.ProtectionLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.UiHelpers
import fi.selbenix.common.playservices.InAppUpdater
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.getSystemBarInsets
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.Once
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.HelperProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneViewModel
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksTopBarController
import fi.selbenix.maggio.library.books.BooksUtilsKt
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsArticleOpenerController
import fi.selbenix.maggio.library.news.NewsSectionOpenerController
import fi.selbenix.maggio.library.news.PurchaseFlowType
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.IntentChecker
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.paywall.legacyAccessInformation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.util.setStatusBarColorFromAppconfig
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID
import fi.selbenix.booklibraryui.R as BookR

class LibraryActivity : OrientationControlActivity() {
    /**
     * Fresh per instance and passed as the key to both LibraryAnalytics.setActivityLoggers in
     * onCreate and removeActivityLoggers in onDestroy.
     */
    private val activityId = UUID.randomUUID()
    /**
     * Reads Provider.async on every access, so it can be null. onCreate finishes the activity when
     * it is, and onDestroy reaches it only through safe calls.
     */
    private val provider: AsyncProvider?
        get() = Provider.async
    private val userProfile = Provider.static.userProfile
    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator

    /**
     * Holds every Rx subscription made in onCreate, configureBooks and configureLiveAudio. It is
     * disposed first in onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val notificationsManager = Provider.static.notificationsManager

    /**
     * These fields are assigned in onCreate and cleared in onDestroy. If onCreate returns early
     * they stay null, so every later use goes through a safe call.
     */
    private var purchaseManager: PurchaseManager? = null
    private var inAppUpdater: InAppUpdater? = null
    private var libraryViewController: LibraryViewController? = null
    private var fragmentPresenter: FragmentPresenter? = null
    private var navigationCoordinator: NavigationCoordinator? = null
    private var universalLinkOpener: UniversalLinkOpener? = null
    private var newsArticleProvider: PushNewsArticleProvider? = null
    private var standaloneAlertPresenter: StandaloneAlertPresenter? = null
    private var remoteDataUpdatingIndicatorController: RemoteDataUpdatingIndicatorController? = null
    private var subscriptionRestoreUiNotifier: SubscriptionRestoreUiNotifier? = null
    private var automaticIapRestorer: AutomaticIapRestorer? = null

    /**
     * Wraps the launch-intent check that onResume hands to its run method.
     */
    private val tasksAfterCreation = Once()
    private val screenTracker = Provider.static.screenTracker
    private val toastPoster = Provider.static.toastPoster

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // Deliberately does not call super, so no instance state (including fragments) is saved.
    }

    /**
     * Gets the saved state before super.onCreate runs. If it or super finishes the activity, the
     * isFinishing check below stops all further setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(savedInstanceState)
        super.onCreate(savedInstanceState)

        hideActionBar()

        // A local copy lets the nullable getter be smart-cast for the rest of onCreate. When it is
        // null, finish() and return leave no layout and every field null.
        val provider = this.provider
        if (provider == null) {
            finish()
            return
        }

        if (isFinishing) {
            return
        }

        setContentView(R.layout.m_activity_library)

        standaloneAlertPresenter = StandaloneAlertPresenter(this, lifecycleScope)

        // The external loggers are built from this activity and the provider's analytics context
        // updater, and are keyed by activityId.
        LibraryAnalytics.setActivityLoggers(
            activityId,
            provider.activityLoggersCreator.createExternalLoggers(this, provider.analyticsContextUpdater)
        )
        // Publishes this activity as the current scope, UI context and ad-view context, each
        // registered against this activity.
        Provider.activityScope.update(this, lifecycleScope)
        Provider.uiContext.update(this, this)
        provider.adViewProviderRegistry.updateContext(this, this)

        // findViewById yields a platform type; the !! throws at once if the layout lacks this id.
        val remoteDataLoadingIndicator: SwipeRefreshLayout = findViewById(R.id.m_remote_data_loading_indicator)!!
        // The coordinator comes from Provider.static and outlives this activity, so the listener
        // added here is removed again in onDestroy.
        remoteDataUpdatingIndicatorController = RemoteDataUpdatingIndicatorController(
            remoteDataLoadingIndicator,
            this,
            remoteDataUpdateCoordinator
        ).also { remoteDataUpdateCoordinator.addListener(it) }

        // Needs the inflated layout, so it runs after setContentView.
        configureUi()

        val fragmentContainerView: ViewGroup = findViewById(R.id.m_library_fragment_container)!!
        // One presenter owns the fragment container. It is handed to Provider, the CMP helper
        // holder, privacy consent, the navigation coordinator and configureBooksFragment.
        val fragmentPresenter = FragmentPresenter(
            R.id.m_library_fragment_container,
            fragmentContainerView,
            supportFragmentManager,
        )
        this.fragmentPresenter = fragmentPresenter
        Provider.fragmentPresenter.update(this, fragmentPresenter)
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(fragmentPresenter)
        // Skipped when the provider has no consent component. The user-id lambda reads
        // externalUserId when called, not now. Each login-state emission calls loginStateChanged.
        provider.privacyPolicyConsent?.let { privacyPolicyConsent ->
            privacyPolicyConsent.configure(this, fragmentPresenter) { userProfile.externalUserId }

            provider.loginStateProvider.loginState.subscribeBy {
                privacyPolicyConsent.loginStateChanged()
            }.disposeIn(disposeBag)
        }

        // May be null. Every feature below that reads it through ?. is then skipped or takes a
        // default.
        val appConfig = userProfile.appConfig

        appConfig?.inAppUpdateConfig?.let {
            inAppUpdater = InAppUpdater(this, it, fragmentContainerView)
        }

        // One restorer instance is shared by the UI notifier and by the restoreIsTriggeredByUser
        // lambda below.
        val automaticIapRestorer = AutomaticIapRestorer()
        this.automaticIapRestorer = automaticIapRestorer
        subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(resources, automaticIapRestorer)

        // restoreIsTriggeredByUser is the negation of the automatic-restore flag, so it returns
        // false while the automatic restore is running. Restore results go to the notifier through
        // a safe call on the field.
        val paywallIapContext = PaywallIapContext(
            restoreIsTriggeredByUser = { automaticIapRestorer.restoringPaywallPurchasesAutomatically.not() },
            onRestoreSubscriptionCallback = { descriptions, error ->
                subscriptionRestoreUiNotifier?.notifyUserIfNeeded(
                    purchaseDescriptions = descriptions,
                    error = error,
                )
            },
        )
        // There is no manager when the factory is absent. The automatic restore starts only if a
        // manager was created.
        purchaseManager = provider.purchaseManagerFactory?.create(this, paywallIapContext)
        purchaseManager?.let {
            automaticIapRestorer.restorePaywallPurchases(it)
        }
        // Registers a restorer with the manager (possibly null). The else branch further down
        // replaces it with IapRestorer(false, null) when there is no paywall or asset pack.
        Provider.iapRestorer.update(this, IapRestorer(true, purchaseManager))
        val paywall = provider.paywall

        // Built only when the config has showOnLaunchConfigurations. Otherwise every later
        // welcome-view call is skipped by null checks.
        val welcomeViewPresenter = if (appConfig?.showOnLaunchConfigurations != null) {
            WelcomeViewPresenter(
                htmlProvider = assetPackHtmlProvider,
                containerView = fragmentContainerView,
                preferences = WelcomeViewPresenter.preferences(this),
                legacyPreferences = legacyPreferences(this),
                purchaseManager = purchaseManager,
                paywallIapContext = paywallIapContext,
                paywall = paywall,
                userProfile = userProfile,
                scope = lifecycleScope,
            )
        } else {
            null
        }
        // The callback sets itself to null after its first call, so only the first reported
        // restored subscription notifies the welcome presenter.
        paywallIapContext.restoredActiveSubscriptionCallback = {
            welcomeViewPresenter?.notifyOnRestoredPurchases()
            paywallIapContext.restoredActiveSubscriptionCallback = null
        }

        // Declared without initializers. Both branches of the if below must assign each of the
        // four, which the compiler checks.
        val signInHandlerWebViewPresenter: PurchaseFlowViewPresenter?
        val registerHandlerWebViewPresenter: PurchaseFlowViewPresenter?
        val paywallHandlerWebViewPresenter: PurchaseFlowViewPresenter?
        val debugPaywallHandlerWebViewPresenter: PurchaseFlowViewPresenter?
        var purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory? = null

        // The sign-in, register and paywall presenters and the factory all need both a paywall and
        // an asset pack. Missing either leaves them all null.
        if (paywall != null && assetPackHtmlProvider.hasAssetPack) {
            // Each presenter gets a PurchaseFlowInteractor that refers back to it, and sets that
            // interactor as its listener. Sign-in and register use legacyAccessInformation(); the
            // paywall presenters use Single.just("unknown").
            signInHandlerWebViewPresenter = PurchaseFlowViewPresenter(
                htmlProvider = assetPackHtmlProvider,
                screen = AssetPackHtmlFile.SignInScreen,
                containerView = fragmentContainerView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = legacyAccessInformation(),
                scope = lifecycleScope,
                initialContext = "",
            )
            signInHandlerWebViewPresenter.listener = PurchaseFlowInteractor(
                purchaseFlowViewPresenter = signInHandlerWebViewPresenter,
                purchaseManager = purchaseManager,
                paywallIapContext = paywallIapContext,
                null
            )

            registerHandlerWebViewPresenter = PurchaseFlowViewPresenter(
                htmlProvider = assetPackHtmlProvider,
                screen = AssetPackHtmlFile.Register,
                containerView = fragmentContainerView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = legacyAccessInformation(),
                scope = lifecycleScope,
                initialContext = "",
            )
            registerHandlerWebViewPresenter.listener = PurchaseFlowInteractor(
                purchaseFlowViewPresenter = registerHandlerWebViewPresenter,
                purchaseManager = purchaseManager,
                paywallIapContext = paywallIapContext,
                null
            )

            // This PaywallScreen presenter, with an empty initial context, exists only when
            // editionsIssueMetadataUrl is configured. It reaches the coordinator as
            // paywallViewPresenter.
            if (appConfig?.editionsIssueMetadataUrl != null) {
                debugPaywallHandlerWebViewPresenter = PurchaseFlowViewPresenter(
                    htmlProvider = assetPackHtmlProvider,
                    screen = AssetPackHtmlFile.PaywallScreen,
                    containerView = fragmentContainerView,
                    paywall = paywall,
                    iapContext = paywallIapContext,
                    accessInformation = Single.just("unknown"),
                    scope = lifecycleScope,
                    initialContext = "",
                )
                debugPaywallHandlerWebViewPresenter.listener = PurchaseFlowInteractor(
                    purchaseFlowViewPresenter = debugPaywallHandlerWebViewPresenter,
                    purchaseManager = purchaseManager,
                    paywallIapContext = paywallIapContext,
                    null
                )
            } else {
                debugPaywallHandlerWebViewPresenter = null
            }

            // This second PaywallScreen presenter starts in the PURCHASE flow context and reaches
            // the coordinator as iapPaywallViewPresenter.
            paywallHandlerWebViewPresenter = PurchaseFlowViewPresenter(
                htmlProvider = assetPackHtmlProvider,
                screen = AssetPackHtmlFile.PaywallScreen,
                containerView = fragmentContainerView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = Single.just("unknown"),
                scope = lifecycleScope,
                initialContext = PurchaseFlowType.PURCHASE.value,
            )
            paywallHandlerWebViewPresenter.listener = PurchaseFlowInteractor(
                purchaseFlowViewPresenter = paywallHandlerWebViewPresenter,
                purchaseManager = purchaseManager,
                paywallIapContext = paywallIapContext,
                null
            )

            // The factory is published to Provider only in this branch. In the else branch it
            // stays null and the Provider slot is not updated.
            purchaseFlowViewPresenterFactory = PurchaseFlowViewPresenterFactory(
                htmlProvider = assetPackHtmlProvider,
                containerView = fragmentContainerView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = Single.just("unknown"),
                purchaseManager = purchaseManager,
            )
            Provider.purchaseFlowViewPresenterFactory
                .update(this, purchaseFlowViewPresenterFactory)
        } else {
            signInHandlerWebViewPresenter = null
            registerHandlerWebViewPresenter = null
            paywallHandlerWebViewPresenter = null
            debugPaywallHandlerWebViewPresenter = null
            // Overrides the registration made above: with no paywall or asset pack, the restorer
            // is registered as disabled with no manager.
            Provider.iapRestorer
                .update(this, IapRestorer(false, null))
        }

        provider.reviewPromptManager?.opportunityToDisplayPrompt(this)

        // Only when filtered tab configurations exist. Both UniversalLinkOpener and IntentChecker
        // accept a null provider.
        userProfile.tabConfigurationsFilteredWithTabGroups?.let {
            newsArticleProvider = PushNewsArticleProvider(it)
        }

        val libraryActivity = this
        val newsConfig = appConfig?.newsConfig
        // With a news config, this registers an article opener and builds a section opener from
        // sectionBaseUrl. Without one, news links have no section opener.
        val newsSectionOpenerController = if (newsConfig != null) {
            Provider.newsArticleOpenerFactory.update(
                libraryActivity,
                NewsArticleOpenerController(libraryActivity, userProfile, lifecycleScope)
            )
            NewsSectionOpenerController(
                newsConfig.sectionBaseUrl
            )
        } else {
            null
        }

        val supportFragmentManager = supportFragmentManager

        val bottomNavigationView: BottomNavigationView = findViewById(R.id.m_bottom_navigation_bar)!!
        // Falls back to the default bar configuration when the config is missing or has none.
        val bottomTabsConfiguration =
            appConfig?.bottomTabBarConfiguration ?: BottomTabBarConfiguration.defaultConfig()

        // Missing tab configurations become an empty list, while missing tab groups stay null.
        val tabsConfiguration = appConfig?.tabConfigurations?.toList().orEmpty()
        val tabGroups = appConfig?.tabGroups?.toList()

        val libraryViewController = LibraryViewController(
            activity = libraryActivity,
            manager = supportFragmentManager,
            bottomTabBar = bottomNavigationView,
            configuration = bottomTabsConfiguration,
            tabConfigs = tabsConfiguration,
            tabGroups = tabGroups,
            containsIssues = appConfig?.containsIssues() == true
        )
        this.libraryViewController = libraryViewController
        Provider.libraryViewController.update(libraryActivity, libraryViewController)

        val privacyPolicyPresenter = PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(
            fragmentPresenter,
            appConfig
        )

        // Null presenters stand for disabled features. The coordinator is the single place the
        // modal privacy, welcome, sign-in, register and paywall views are shown from.
        val navigationCoordinator = NavigationCoordinator(
            privacyPolicyPresenter = privacyPolicyPresenter,
            welcomeViewPresenter = welcomeViewPresenter,
            signInViewPresenter = signInHandlerWebViewPresenter,
            registerUserPresenter = registerHandlerWebViewPresenter,
            paywallViewPresenter = debugPaywallHandlerWebViewPresenter,
            iapPaywallViewPresenter = paywallHandlerWebViewPresenter,
            presenterFactory = purchaseFlowViewPresenterFactory,
            fragmentPresenter = fragmentPresenter,
            userProfile = userProfile,
            oAuth2LoginManager = provider.oauth2LoginManager,
            context = libraryActivity,
            scope = lifecycleScope
        )
        this.navigationCoordinator = navigationCoordinator
        Provider.navigationCoordinator.update(this, navigationCoordinator)

        // Needs the coordinator, fragment presenter and view controller built above, so it comes
        // after them. It is published to Provider for later use.
        universalLinkOpener = UniversalLinkOpener(
            activity = this,
            userProfile = userProfile,
            newsArticleProvider = newsArticleProvider,
            navigationCoordinator = navigationCoordinator,
            newsSectionOpenerFactory = newsSectionOpenerController,
            fragmentPresenter = fragmentPresenter,
            libraryViewController = libraryViewController,
            scope = lifecycleScope,
        ).also {
            Provider.universalLinkOpener.update(this, it)
        }

        // Runs here and again in every onResume. Whether anything is shown is left to the
        // coordinator's IfNeeded methods.
        showInitialViewsFromNavigation()

        // Each login-state emission gives the welcome view another chance to appear. The
        // completion block does nothing.
        if (welcomeViewPresenter != null) {
            provider.loginStateProvider.loginState.subscribeBy {
                welcomeViewPresenter.opportuneTimeToDisplayWelcomeView { /* no-op */ }
            }.disposeIn(disposeBag)
        }

        // Reads the field when the event arrives, so nothing is shown once onDestroy has cleared
        // it. The sign-in view opens with no parameters.
        provider.savedArticlesService?.loginRequired?.subscribeBy {
            this.navigationCoordinator?.showModalSignInView(emptyMap())
        }?.disposeIn(disposeBag)

        notificationsManager.registerForNotificationPermissionAlert(this)

        val pushNotificationsConfiguration = userProfile.pushNotificationsConfiguration
        // True only when a push configuration exists and it asks for the permission at launch.
        val shouldRequestPermissionOnLaunch = pushNotificationsConfiguration != null
                && pushNotificationsConfiguration.requestPermissionOnLaunch

        if (shouldRequestPermissionOnLaunch) {
            notificationsManager.requestNotificationPermission(this)
        }

        // Runs last, so the books controller can use the view model insets and the fragment
        // presenter set up above.
        configureBooks()
        configureLiveAudio()
    }

    override fun onDestroy() {
        // Disposing first stops Rx callbacks from reaching parts that are torn down below.
        disposeBag.dispose()
        LibraryAnalytics.removeActivityLoggers(activityId)
        purchaseManager?.dispose()
        purchaseManager = null
        inAppUpdater?.onDestroy()
        inAppUpdater = null
        // Passing null detaches this activity as the ad-view context that onCreate registered.
        provider?.adViewProviderRegistry?.updateContext(this, null)
        libraryViewController?.onDestroyView()
        libraryViewController = null
        fragmentPresenter?.invalidate()
        fragmentPresenter = null
        navigationCoordinator?.invalidate()
        navigationCoordinator = null
        universalLinkOpener = null
        // Removing the listener stops the long-lived coordinator from keeping a reference to this
        // activity's indicator.
        remoteDataUpdatingIndicatorController?.let {
            remoteDataUpdateCoordinator.removeListener(it)
            remoteDataUpdatingIndicatorController = null
        }
        BooksGateway.bookLibraryController()?.onDestroyView(host = this)
        // ViewModelProvider creates the view model if none exists yet, then its clear is called.
        // super.onDestroy comes last, after all of this.
        ViewModelProvider(this)[StandaloneViewModel::class.java].clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        if (!isFinishing) {
            // Set to true on the first resume of any instance and left as is afterwards.
            if (!HelperProvider.mainActivityShown.isSet) {
                HelperProvider.mainActivityShown.set(true)
            }

            // Handed to tasksAfterCreation's run. It uses the appConfig as read at this resume.
            tasksAfterCreation.run {
                checkLaunchIntent(userProfile.appConfig)
            }

            standaloneAlertPresenter?.showAppConfigAlertIfNeeded(userProfile)
            // Offers the privacy and welcome views again in case they were not shown at creation.
            showInitialViewsFromNavigation()

            inAppUpdater?.checkForUpdates()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Records the same screen name for every result, whatever the request or result code.
        screenTracker.currentScreenChanged("ReturnToFrontSection")
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showInitialViewsFromNavigation() {
        // The welcome view is offered only inside the privacy step's completion. The field is read
        // again there, so a coordinator cleared in the meantime skips it.
        navigationCoordinator?.showModalPrivacyPolicyFragmentIfNeeded {
            navigationCoordinator?.showModalWelcomeViewIfNeeded { /* no-op */ }
        }
    }

    private fun checkLaunchIntent(appConfig: AppConfig?) {
        // A new checker is built each call from the current fields. The remote article presenter
        // exists only when news has a remoteArticlesConfig. The activity's current intent is
        // checked.
        IntentChecker(
            activity = this,
            newsArticleProvider = newsArticleProvider,
            userProfile = userProfile,
            remoteArticlePresenter = appConfig?.newsConfig?.remoteArticlesConfig?.let {
                NewsRemoteArticlePresenter(it, lifecycleScope)
            },
            universalLinkOpener = universalLinkOpener,
            notificationsManager = notificationsManager,
            libraryViewController = libraryViewController
        ).checkIntent(intent)
    }

    private fun configureBooks() {
        // Does nothing when no books controller is available, including not adding the back
        // callback below.
        BooksGateway.bookLibraryController()?.let { controller ->
            val viewModel = ViewModelProvider(this)[StandaloneViewModel::class.java]
            val topBarController = BooksTopBarController(
                activity = this,
                userProfile = userProfile,
                insets = viewModel.insets,
                coroutineScope = lifecycleScope,
            )
            // The first helper lambda checks that this activity is still valid. The second
            // presents books fragments through configureBooksFragment.
            controller.configureViews(
                topBarController = topBarController,
                uiConfiguration = userProfile.appConfig?.let { BooksUtilsKt.getBooksUiConfiguration(it) },
                uiHelpers = UiHelpers(
                    { UiHelpers.requireValidActivity(this) },
                    ::configureBooksFragment,
                ),
            )

            // While this callback is enabled it takes every back press. If the books controller
            // does not handle it, the activity finishes.
            onBackPressedDispatcher.addCallback(
                object : OnBackPressedCallback(enabled = true) {
                    override fun handleOnBackPressed() {
                        if (!controller.handleBackPressed()) {
                            finish()
                        }
                    }
                },
            )
        }
    }

    private fun configureBooksFragment(fragment: Fragment) {
        // Books fragments always use the tag "Books". Nothing is presented once onDestroy has
        // cleared the presenter.
        fragmentPresenter?.presentFragment(
            fragment = fragment,
            tag = "Books",
        )
    }

    private fun configureLiveAudio() {
        // Returns early when there is no live audio player, so no subscriptions are made.
        val liveAudioPlayer = BooksGateway.liveAudioPlayer() ?: return
        liveAudioPlayer.openFullScreenPlayer
            .subscribeBy {
                // Each emission is an intent that is started as a new activity for the full-screen
                // player.
                startActivity(it)
            }.disposeIn(disposeBag)
        liveAudioPlayer.errors
            .subscribeBy {
                // Example: an error whose message is "timeout" posts "<playback error title>
                // (timeout)". A null message is printed as "null" by the string template.
                toastPoster.post(
                    "${getString(BookR.string.audiobooks_alert_playback_error_title)} (${it.message})",
                    Toast.LENGTH_LONG,
                )
            }.disposeIn(disposeBag)
    }

    /**
     * Configures window and view colors and tracks the system bar insets.
     */
    private fun configureUi() {
        val uiConfiguration = userProfile.uiConfiguration
        val colorsConfiguration = uiConfiguration.colorsConfiguration
        setStatusBarColorFromAppconfig(window, userProfile)
        // The library background colour is resolved for the current light or dark theme before it
        // is set on the window.
        window.setBackgroundDrawable(ColorDrawable(colorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(this)))
        userProfile.appConfig?.let {
            // Needs both hideHeaderOnScroll and API level 35 or higher. Otherwise no colour
            // protection is set on the layout.
            if (it.hideHeaderOnScroll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                findViewById<ProtectionLayout>(R.id.library_protection_layout)!!.setProtections(
                    listOf(
                        ColorProtection(
                            colorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(
                                this,
                            ),
                        ),
                    )
                )
            }
        }

        val viewModel = ViewModelProvider(this)[StandaloneViewModel::class.java]
        val standaloneContentView = findViewById<View>(R.id.m_library_content_view)!!
        // On each inset change, stores the system-bar insets in the view model and publishes the
        // full window insets to Provider.
        getSystemBarInsets(standaloneContentView) { windowInsets, insets ->
            viewModel.setInsets(insets)
            Provider.windowInsets.update(this, windowInsets)
        }
    }
}
