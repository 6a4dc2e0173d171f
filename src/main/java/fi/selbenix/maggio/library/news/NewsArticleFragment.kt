/*
 * Shows a horizontally swipeable sequence of news articles and ad slots, together with the top
 * bar, scroll indicator, paywall meter strip and purchase overlays that go with it. onCreate reads
 * the arguments and builds the chain in order: a JavaScript-driven article sequence, then the
 * pager adapter, then the swiper controller, with article list events forwarded to the controller.
 * onCreateView inflates the layout and attaches the controller's swiper view. Page callbacks set
 * currentIndex, and almost every later lookup (current article, title, share button, paywall
 * refresh, analytics) reads that shared index. Paywall and presenter callbacks refresh the paywall
 * view model and send page-view analytics, and at most one purchase flow presenter is held at a
 * time.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.compose.runtime.mutableStateOf
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import androidx.core.os.postDelayed
import fi.selbenix.common.utils.currentLooperHandler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PaywallAnalyticsHelperKt
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.TopBarButtonId
import fi.selbenix.maggio.library.ui.TopBarState
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsets
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.NavigationSourceKt
import fi.selbenix.maggio.library.ui.config.IdentifiedButtonConfig
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButton
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.enableHideBarOnScroll
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine

/**
 * A [androidx.fragment.app.Fragment] that displays one article at a time, and
 * allows swiping between articles in the [KEY_CONTENT] provided to it.
 */
class NewsArticleFragment : Fragment(), NewsPagerAdapter.WebViewListener,
    Swiper.Delegate, PaywallInfoProvider, NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener, NewsPaywallStateListener, PaywallMeterOverlay.Listener {
    /**
     * Assigned in onCreate from Provider.adManager and handed to the pager adapter. It is never
     * read before onCreate has assigned it.
     */
    private lateinit var adManager: AdManager

    /**
     * Page-view analytics writer for this swiper. Its onNavigatedToPage is called for each counted
     * page view, onNavigatedToPageWithOverlay for pages shown with a paywall, and onClose from
     * onDestroy.
     */
    private val eventListener = PageViewAnalyticsEventWriter()
    private var sourceArticleSection: String? = null
    /**
     * Optional title from KEY_FORCED_BACK_TITLE. In updateTitle it replaces the section name, but
     * the article counter still takes priority over it.
     */
    private var forcedBackTitle: String? = null
    /**
     * Parent view for purchase, sign-in, register and paywall overlays and for fullscreen video
     * views. It is cleared in onDestroyView, so every overlay function returns early once the view
     * is gone.
     */
    private var overlayContainer: ViewGroup? = null
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    private var topBarContainer: FrameLayout? = null
    private var titleView: TextView? = null
    private var shareArticleButton: ImageButton? = null
    private var videoViewContainer: FrameLayout? = null
    /**
     * Holds the WebView's scrollY from when a custom fullscreen view was shown. onHideCustomView
     * restores it and then resets it to null.
     */
    private var webViewScrollPositionBeforeFullscreen: Int? = null

    /**
     * Maps a section name to the set of publisher ids in that section. It is built once in
     * onCreate and used for section labels in titles and analytics; a missing entry becomes an
     * empty string or the default section title.
     */
    private var articleSectionMap: ArticleSectionMap? = null

    /**
     * @return true if the article swiper overscroll fix is disabled in the app config.
     */
    private val disableOverscrollFix: Boolean
        get() = this.userProfile.appConfig?.disableArticleSwiperOverscrollFix == true
    /**
     * The controller's swiper view, kept so onDestroyView can detach it from its container. The
     * controller outlives the view, so a recreated view receives the same swiper view back.
     */
    private var swiperView: SwiperView? = null

    /**
     * The current index of the article, if known.
     */
    private var currentIndex: Int? = null

    /**
     * Provides the HTML files for the paywall screens.
     */
    private val newsPaywallHtmlProvider = Provider.static.assetPackHtmlProvider

    /**
     * Provides the paywall view models for articles.
     */
    private var paywallViewModelProvider: ViewModelProvider? = null

    /**
     * List of articles to show in the fragment.
     */
    private lateinit var fragmentArticles: NewsArticleFragmentArticles

    /**
     * The gesture that led to the current page.
     */
    private var navigationGesture = Gesture.TAP
    /**
     * The positionOffset from the previous onPan call. Comparing it with the new offset tells
     * which way the user is swiping.
     */
    private var previousPercent = 0f

    /**
     * For getting the latest analytics context values.
     */
    private val analyticsContextProvider
        get() = Provider.async?.analyticsContextProvider
    /**
     * Created in onCreate and invalidated and cleared in onDestroy. Its pageCount counts ads as
     * well as articles, and callers treat null as zero pages.
     */
    private var newsPagerAdapter: NewsPagerAdapter? = null
    private val screenTracker: ScreenTracker = Provider.static.screenTracker
    private val userProfile: UserProfile = Provider.static.userProfile

    /**
     * Whether the articles were opened modally
     */
    private var modal = false
    /**
     * Changes over the fragment's life: it becomes Article(title) each time a page's paywall view
     * model arrives, and BackButton when onResume re-sends a page view. Analytics and presenter
     * contexts read its value at the time they run.
     */
    private lateinit var navigationSource: NavigationSource

    /**
     * The original navigation source that didn't change on swipe
     */
    private lateinit var originalNavigationSource: NavigationSource
    /**
     * Read through Provider.async on every access, so it is null whenever that async provider is
     * not available.
     */
    private val newsFeedProviderFactory
        get() = Provider.async?.newsFeedProviderFactory
    /**
     * Set near the end of onCreate's full path and cleared in onDestroy. It stays null when
     * onCreate returns early, and onCreateView then skips attaching a swiper.
     */
    private var swiperController: SwiperViewController? = null
    /**
     * Assigned only when the buttons-style top bar is inflated. With the legacy top bar it stays
     * null.
     */
    private var topBar: View? = null
    /**
     * Compose state shared with the view that setupTopBarInView builds. configureTopBar replaces
     * it, and updateTopBarWithArticle copies it with the current article's buttons, toggles and
     * callbacks, so the top bar recomposes on each change.
     */
    private val topBarState = mutableStateOf(
        TopBarState.default
    )

    /**
     * Pairs an article with its page position. Data-class equality lets onResume check that the
     * same article is still shown at the same index.
     */
    data class ArticleWithIndex(val article: NewsArticleFeedArticle, val index: Int)

    /**
     * Set only when a page appeared with no paywall or overlay and a page view was sent for it.
     * onResume re-sends a page view only while the current page still matches it.
     */
    private var latestArticleForPageView: ArticleWithIndex? = null
    /**
     * Looked up through Provider.async on every read, so it is null while that provider is absent.
     */
    private val previousAnalyticsDataTracker
        get() = Provider.async?.previousScreenAnalyticsDataTracker

    /**
     * Whether to show article counter instead of open article section
     */
    private var showArticleCounter = false
    /**
     * Taken from KEY_UPDATE_FRONT_TAB, default true. When false, updateFrontTabTracker does
     * nothing on back press or close.
     */
    private var isUpdatingFrontTabTrackerEnabled = true
    /**
     * Inverse of KEY_SHOULD_DISABLE_SWIPER. The three swiper flags are combined in
     * updateSwiperEnabledFlag; this one and the web view event flag can stand in for each other,
     * while the overscroll flag can always veto swiping.
     */
    private var swiperEnabledByDefault = true
    /**
     * Set by onSetSwipingEnabled from article web view events.
     */
    private var swiperEnabledByWebViewEvent = true
    /**
     * Set by onAllowHorizontalScroll unless the overscroll fix is disabled in the app config.
     */
    private var swiperEnabledByWebViewOverscroll = true
    /**
     * Created in onCreate from resources. It receives restored-purchase results through the second
     * lambda of paywallIapContext.
     */
    private var subscriptionRestoreUiNotifier: SubscriptionRestoreUiNotifier? = null

    // WebView fullscreen support
    private var fullscreenWebView: WebView? = null
    /**
     * The currently shown purchase, sign-in, register or paywall overlay. updatePaywallScreen
     * creates one only while this is null, and the close and reset handlers dispose it and set it
     * back to null.
     */
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private var purchaseManager: PurchaseManager? = null
    private val purchaseManagerFactory
        get() = Provider.async?.purchaseManagerFactory
    /**
     * Purchase context shared with the pager adapter, the purchase manager and every presenter.
     * The first lambda always returns true, and the second forwards restored subscription
     * descriptions to the restore notifier, if one exists.
     */
    private val paywallIapContext =
        PaywallIapContext(
            { true },
            { descriptions, restored ->
                subscriptionRestoreUiNotifier?.notifyUserIfNeeded(descriptions, restored)
            })
    private val newsNetworking: NewsNetworking?
        get() = Provider.async?.newsNetworking
    /**
     * The `as` cast throws ClassCastException if the shared engine is not a CronetEngine. It is
     * read only in onCreate, to build the JavaScript runtime.
     */
    private val newsCronetEngine: CronetEngine
        get() = Provider.sharedCronetEngine.get() as CronetEngine
    private val savedArticlesService: SavedArticlesService?
        get() = Provider.async?.savedArticlesService
    /**
     * Collects Rx subscriptions (paywall view models, metered access, top bar and miniplayer,
     * saved articles). It is cleared in onDestroyView, so those callbacks stop when the view goes
     * away.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * The article for which metered access was just requested. When the access state change
     * arrives, a page view for it is sent once; every paywall state change and every page
     * appearance reset it to null.
     */
    private var analyticsRequestedAccessForArticle: NewsArticleFeedArticle? = null
    /**
     * Null when Provider.async is unavailable. Everything that depends on the paywall, including
     * the meter strip and the adapter listeners, is skipped in that case.
     */
    private val paywall: NewsPaywall?
        get() = Provider.async?.paywall
    private var frontTabTracker: FrontTabTracker? = null
    private var groupId: String? = null
    private var networkStateProvider: NetworkStateProvider? = null
    /**
     * Refreshed on every page appearance through startRefresh. It is null when the async provider
     * is missing.
     */
    private val articleAssetsManager
        get() = Provider.async?.articleAssetsManager

    /**
     * Lateinit, set in onCreate, which throws if the argument is missing. It supplies colours,
     * zoom and text size flags, the close mode and the counter option.
     */
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration

    /**
     * Handles a link tapped inside an article. The URL goes to the universal link opener when one
     * exists, and otherwise or when the opener does not handle it, it opens through
     * CommonIntentLauncher.
     */
    override fun onLinkClicked(
        url: String,
        articleId: String
    ) {
        // Both context and root view are needed: the context for opening URLs, and the root view
        // for the loading indicator. The call does nothing while the fragment is detached or has
        // no view.
        val context = context ?: return
        val rootView = view ?: return
        UIEventHelperKt.onLinkClickedFromArticle(url, articleId)
        launchWithOuterScope(lifecycleScope) {
            val universalLinkOpener = Provider.universalLinkOpener.value
            // With no universal link opener registered, every link opens directly as a URL.
            if (universalLinkOpener == null) {
                CommonIntentLauncher
                    .openUrl(url, context)
            } else {
                // The loading indicator is shown while the opener resolves the link and hidden in
                // its completion callback. It may be missing from the layout, so it is used
                // null-safely.
                val loadIndicator =
                    rootView.findViewById<View>(R.id.loadContentFromLinkIndicator)
                loadIndicator?.visibility = View.VISIBLE
                // The opener returns an immediate result and also calls back later with
                // wasHandled. Each path can lead to CommonIntentLauncher.openUrl on its own.
                val handled = universalLinkOpener.tryToOpenUniversalLink(
                    url,
                    NavigationSource.Article(
                        (currentArticle()
                            ?.title)
                    ),
                    NewsArticleIdentification(
                        articleId
                    )
                ) { wasHandled: Boolean ->
                    if (!wasHandled) {
                        // When the completion callback reports the link as unhandled, the URL
                        // opens normally. The indicator is hidden in both cases.
                        CommonIntentLauncher
                            .openUrl(url, context)
                    }
                    loadIndicator?.visibility = View.GONE
                }
                // A null immediate result or NOT_HANDLED also falls back to opening the URL
                // directly.
                if (handled == null || handled == SelectionItemAction.NOT_HANDLED) {
                    CommonIntentLauncher.openUrl(url, context)
                }
            }
        }
    }

    /**
     * Reads the arguments and builds the whole article pipeline. The order matters: the display
     * configuration and navigation source must exist before the adapter, the adapter before the
     * controller, and the controller before sendEvent can forward list events to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the context is not an Activity, or there are no arguments, nothing is set up.
        // Lateinit fields such as fragmentArticles then remain uninitialized.
        val activity = getContext() as? Activity ?: return
        val arguments = arguments ?: return
        networkStateProvider = NetworkStateProvider(activity)
        forcedBackTitle =
            arguments.getString(Companion.KEY_FORCED_BACK_TITLE)
        adManager = Provider.adManager.get() as AdManager
        // API 33 and later use the typed getParcelable; older versions use the deprecated untyped
        // call with a safe cast. A missing or wrongly typed value throws IllegalStateException
        // through error().
        newsArticlesDisplayConfiguration = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(
                Companion.KEY_NEWS_DISPLAY_CONFIGURATION,
                NewsArticlesDisplayConfiguration::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(
                Companion.KEY_NEWS_DISPLAY_CONFIGURATION
            ) as? NewsArticlesDisplayConfiguration
        }) ?: error("articlesDisplayConfiguration is null")

        val appConfig = this.userProfile.appConfig
        // An empty asjs string counts the same as none, because takeIf turns it into null.
        val newsAsjs = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }
        val withButtonsEnabled = appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS

        // Unlike the other two parcelables, a missing navigation source throws
        // NullPointerException through !!.
        navigationSource = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(
                Companion.KEY_NAVIGATION_SOURCE,
                NavigationSource::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(
                Companion.KEY_NAVIGATION_SOURCE
            ) as? NavigationSource
        })!!
        // Kept unchanged for the top bar title mode, while navigationSource itself changes as
        // pages appear.
        originalNavigationSource = navigationSource

        val content: ArticleSwiperContent = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(Companion.KEY_CONTENT, ArticleSwiperContent::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(Companion.KEY_CONTENT) as? ArticleSwiperContent
        }) ?: error("no content")

        sourceArticleSection = content.sectionTitle
        // Built before the early return below, so section lookups work even when no swiper is
        // created.
        articleSectionMap = createArticleSectionMapForAnalytics(
            appConfig,
            content.sectionTitle
        )

        // Builds paywall view models from the paywall (possibly null), the asset pack HTML
        // provider and resources. onPageDidAppear and the paywall listeners query it.
        val viewModelProvider = ViewModelProvider(
            paywall, newsPaywallHtmlProvider, resources
        )
        paywallViewModelProvider = viewModelProvider
        subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(resources)
        val sourceArticleId = arguments.getString(
            Companion.KEY_SOURCE_ARTICLE_PUBLISHER_ID
        )
        val topBarConfig = userProfile.appConfig?.topBarConfig

        // getBoolean defaults to false when the key is absent, so swiping is enabled by default
        // unless the caller asks to disable it.
        swiperEnabledByDefault = !arguments.getBoolean(
            Companion.KEY_SHOULD_DISABLE_SWIPER
        )

        // Every one of these five values is required. If any is missing, fragmentArticles, the
        // adapter and the controller are never created, the paywall listener and back callback are
        // not registered, and onCreateView returns without a swiper.
        if (appConfig == null || newsAsjs == null || !withButtonsEnabled || sourceArticleId == null || topBarConfig == null) {
            Log.warn("No ASJS or top bar config found, couldn't create news swiper")
            return
        }

        val sourceFeedUrl = arguments.getString(Companion.KEY_SOURCE_FEED_URL)
        // getInt returns 0 when the key is absent, so only an explicitly negative index triggers
        // the fallback below. For example, -1 becomes the position of the first article whose
        // publisherId equals sourceArticleId, and stays -1 if none matches.
        var sourceArticleFeedIndex = arguments.getInt(
            Companion.KEY_SOURCE_ARTICLE_FEED_INDEX
        )
        // Use source article id to select a new sourceArticleFeedIndex only if the current index is not valid.
        if (sourceArticleFeedIndex < 0) {
            sourceArticleFeedIndex =
                content.articles.indexOfFirst { it.publisherId == sourceArticleId }
            Log.warn("Presenting article with unknown original index, falling back on index based on article id: $sourceArticleFeedIndex")
        }
        // The !! throws when Provider.async is unavailable. A null analytics context becomes an
        // empty map.
        val analyticsContext = analyticsContextProvider!!.analyticsContext() ?: emptyMap()
        val asjsRuntime = JavaScriptRuntimeWrapper(appConfig, newsCronetEngine)
        // Receives the JavaScript source, config, runtime, source article and feed details, the
        // lifecycle scope, and a flag that is true when swiping was disabled by the arguments.
        val sequenceJavaScriptSource = NewsArticleSequenceJavaScriptSource(
            newsAsjs,
            appConfig,
            asjsRuntime,
            navigationSource,
            sourceArticleId,
            sourceFeedUrl,
            content.contentFilePath,
            sourceArticleFeedIndex,
            analyticsContext,
            this.lifecycleScope,
            !swiperEnabledByDefault
        )

        // Article list fed by the JavaScript sequence and anchored on the source article. It
        // becomes fragmentArticles, which every index lookup in this fragment reads.
        val swiperArticles = NewsArticleFragmentArticlesSwiper2(
            sequenceJavaScriptSource,
            NewsArticleIdentification(sourceArticleId), lifecycleScope
        )
        fragmentArticles = swiperArticles

        // A cold Single that, on each subscription, resolves the current article's access string
        // through articleAccess. It emits "unknown" when no page has appeared yet.
        val accessInformation: Single<String> = coroutineSingle(lifecycleScope) {
            val article = currentArticle() ?: return@coroutineSingle "unknown"
            articleAccess(article)
        }

        // The two `this.takeIf { paywall != null }` arguments pass this fragment as the paywall
        // info provider and the access state listener only when a paywall exists, and null
        // otherwise.
        val newsPagerAdapter = NewsPagerAdapter(
            activity,
            this,
            paywallIapContext,
            fragmentArticles,
            adManager,
            newsArticlesDisplayConfiguration.allowWebViewUserZoom,
            newsArticlesDisplayConfiguration.ignoreSystemTextSize,
            accessInformation, this.takeIf { paywall != null },
            this.takeIf { paywall != null },
            lifecycleScope
        )
        this.newsPagerAdapter = newsPagerAdapter
        val controller = SwiperViewController(activity, newsPagerAdapter, this)
        updateSwiperEnabledFlag()
        // Converts each article list event into the matching controller event, so the swiper adds,
        // removes or refreshes pages in step with the list.
        swiperArticles.sendEvent = { event ->
            val converted = when (event) {
                is NewsArticleFragmentArticles.Event.EntriesAdded -> SwiperViewController.Event.EntriesAdded(
                    event.indexes
                )

                is NewsArticleFragmentArticles.Event.EntryRemoved -> SwiperViewController.Event.EntryRemoved(
                    event.index
                )

                is NewsArticleFragmentArticles.Event.StateUpdated -> SwiperViewController.Event.StateUpdated
            }
            controller.handleEvent(converted)
            if (event is NewsArticleFragmentArticles.Event.EntriesAdded) {
                // Ads are refreshed only after entries are added, not after a removal or a state
                // update.
                newsPagerAdapter.updateAds()
            }
        }
        swiperController = controller
        // Lets the adapter observe the controller's current page flow.
        newsPagerAdapter.followCurrentPage(controller.currentPageFlow)
        groupId = arguments.getString(Companion.KEY_GROUP_ID)
        // A null groupId is passed through unchanged to the tracker lookup.
        frontTabTracker = FrontTabTrackers.INSTANCE.get(groupId)
        // Paired with removeStateListener in onDestroy. Registration happens only on the full path
        // of onCreate.
        paywall?.addStateListener(this)
        purchaseManager = purchaseManagerFactory?.create(activity, paywallIapContext)
        modal =
            arguments.getBoolean(Companion.KEY_MODAL, false)
        isUpdatingFrontTabTrackerEnabled =
            arguments.getBoolean(Companion.KEY_UPDATE_FRONT_TAB, true)

        // The callback is registered with the fragment as its lifecycle owner, so it is active
        // only while the fragment is at least started and is removed when the fragment is
        // destroyed.
        val activity2 = getActivity()
        if (activity2 is ComponentActivity) {
            activity2.onBackPressedDispatcher
                .addCallback(this, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // A back press first leaves web view fullscreen. The fragment stays open
                        // and the callback stays enabled.
                        val fullscreenWebView = fullscreenWebView
                        if (fullscreenWebView != null) {
                            this@NewsArticleFragment.onHideCustomView(fullscreenWebView)
                        } else {
                            // The callback disables itself before calling onBackPressed on the
                            // activity. Otherwise the dispatcher would route the press back to
                            // this same callback, and the press would never reach the next handler
                            // or the default back behaviour.
                            this.isEnabled = false
                            updateFrontTabTracker()
                            (this@NewsArticleFragment.getActivity() as? ComponentActivity)?.onBackPressed()
                        }
                    }
                })
        }
    }

    /**
     * Inflates the swiper layout and picks between the buttons top bar and the legacy top bar. It
     * also adds the meter strip when a paywall exists, applies colours, and attaches the
     * controller's swiper view at the source article.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View =
            inflater.inflate(R.layout.m_news_swiper, container, false)
        // The layout must contain this container; the !! throws otherwise.
        val swiperContainer = rootView.findViewById<FrameLayout>(
            R.id.m_articles_swiperview_container
        )!!
        toolbarScrollIndicator =
            rootView.findViewById(R.id.m_articles_toolbar_scrollindicator)
        topBarContainer = rootView.findViewById(R.id.m_top_bar_container)
        val appbarLayout = rootView.findViewById<AppBarLayout>(R.id.appbar)
        overlayContainer = rootView.findViewById(R.id.m_overlay_container)

        /**
         * Check for config of top bar buttons. If found, set content view and configure top bar
         * If nothing is found, set old m_articles_top_bar_content view
         */
        val appConfig: AppConfig? = this.userProfile.appConfig
        // These are the same checks onCreate uses, except that sourceArticleId is not checked
        // here. The buttons top bar is chosen whenever the navigation mode is WITH_BUTTONS and
        // both asjs and a top bar config exist.
        val withButtonsEnabled =
            appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS
        val config: TopBarConfig? = appConfig?.topBarConfig
        val newsAsjs = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }
        val topBarContent: View
        if (withButtonsEnabled && newsAsjs != null && config != null) {
            topBarContent = layoutInflater.inflate(
                R.layout.m_buttons_tabbar_content,
                topBarContainer,
                false
            )
            // The id is set on the inflated content so it can be found by this id later.
            topBarContent.id = R.id.m_tabbar_content
            topBarContainer?.addView(topBarContent)
            topBar = topBarContent
            // Starts with no buttons and the bookmark shown as not saved. updateTopBarWithArticle
            // fills in the real buttons and state once a page appears.
            configureTopBar(
                config,
                rootView,
                emptyList(),
                mapOf(TopBarButtonId.Bookmark to false),
                emptyMap()
            )
            // In buttons mode the step scroll indicator is hidden. onPan still repositions it.
            toolbarScrollIndicator?.visibility = View.GONE
        } else {
            // Legacy top bar. Its close, back, title and share views are configured later by
            // configureCloseMode and the share button setup.
            topBarContent =
                layoutInflater.inflate(R.layout.m_articles_top_bar_content, topBarContainer, false)
            topBarContainer?.addView(topBarContent)
        }
        val behavior = appConfig?.newsConfig?.articleViewTopBarScrollBehavior
        // The top bar hides on scroll only for ShrinkAndHideControlsOnScroll. Every other
        // behaviour, including null, passes false.
        val enableHideBarOnScroll =
            behavior == ArticleViewTopBarScrollBehavior.ShrinkAndHideControlsOnScroll
        enableHideBarOnScroll(topBarContainer, enableHideBarOnScroll)

        val articleContentContainer = rootView.findViewById<ViewGroup>(R.id.article_content_container)!!
        val swipeLayoutParams =
            articleContentContainer.layoutParams as? CoordinatorLayout.LayoutParams
        // Gives the article container a configurable scrolling behaviour inside the
        // CoordinatorLayout. If its layout params are not CoordinatorLayout params, the safe cast
        // yields null and the params are set back to null.
        swipeLayoutParams?.behavior = ConfigurableScrollingViewBehavior(
            articleContentContainer
                .context
        )
        articleContentContainer.layoutParams = swipeLayoutParams

        // The meter strip exists only when a paywall is available. updateMeterStrip and onPan
        // handle its absence through null-safe calls.
        if (paywall != null) {
            val backgroundColor =
                newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(
                    context
                )
            val textColor =
                newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)
            paywallMeterStripView = PaywallMeterStripView(context, backgroundColor, textColor)
            // A tap on "get access" opens the subscribe overlay with no meter interaction data and
            // also launches tapPaymeterAccess.
            paywallMeterStripView?.setOnGetAccessClickListener {
                onPaywallMeterSubscribe(
                    emptyMap()
                )
                launchWithOuterScope(lifecycleScope) {
                    this@NewsArticleFragment.tapPaymeterAccess()
                }
            }
            // Disable the collapse scroll behavior so that the meter strip stays visible
            val paywallMeterLayoutParams = AppBarLayout.LayoutParams(
                AppBarLayout.LayoutParams.MATCH_PARENT,
                AppBarLayout.LayoutParams.WRAP_CONTENT
            )
            paywallMeterLayoutParams.scrollFlags = 0
            paywallMeterStripView?.layoutParams = paywallMeterLayoutParams
            // Hidden until updateMeterStrip receives strip text.
            paywallMeterStripView?.visibility = View.GONE
            appbarLayout?.addView(paywallMeterStripView)
        }

        // The page count is read once here and may still be 0 while the sequence is loading. The
        // indicator's step count is not updated again in this file.
        val numberOfPages = this.newsPagerAdapter?.pageCount ?: 0
        toolbarScrollIndicator?.setNumSteps(numberOfPages)
        titleView = topBarContainer?.findViewById(
            R.id.m_articles_top_scroll_bar_title
        )
        titleView?.setTextColor(
            newsArticlesDisplayConfiguration.articleBrowserForegroundColor
                .colorForCurrentTheme(context)
        )
        val indicator = toolbarScrollIndicator?.findViewById<View>(
            R.id.m_scroll_indicator
        )
        val scrollIndicatorBackground = toolbarScrollIndicator?.findViewById<View>(
            R.id.m_scroll_indicator_background
        )
        // Read by updateTitle to choose between showing the "n / total" counter and showing a
        // label.
        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter
        val scrollIndicatorColor =
            newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context)
        val scrollIndicatorBackgroundColor =
            newsArticlesDisplayConfiguration.articleBrowserDividerColor.colorForCurrentTheme(context)
        indicator?.setBackgroundColor(scrollIndicatorColor)
        scrollIndicatorBackground?.setBackgroundColor(scrollIndicatorBackgroundColor)
        // Without a controller (because onCreate stopped early) the layout is returned without a
        // swiper, close mode, share button or start position.
        val swiperView = swiperController?.swiperView ?: return rootView
        this.swiperView = swiperView
        swiperView.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT
        )
        // Runs after the top bar content is in place, because it looks up the close, back and
        // title views inside topBarContainer.
        configureCloseMode(newsArticlesDisplayConfiguration)
        val shareArticleButton = topBarContainer?.findViewById<ImageButton>(
            R.id.m_articles_top_scroll_bar_share_article_button
        )
        // The share button exists only in the legacy layout. It shares the current page's article
        // and is tinted with the browser tint colour; updateShareButtonVisibility shows or hides
        // it.
        shareArticleButton?.let { button ->
            button.setOnClickListener { shareCurrentArticle() }
            button.setColorFilter(
                newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context)
            )
        }
        this.shareArticleButton = shareArticleButton
        // Adds the view held in the field, which is the same view that setStartPosition receives
        // next.
        swiperContainer.addView(this.swiperView)
        setStartPosition(swiperView)
        // The top bar content receives the top window inset through applyTopInset.
        applyEdgeToEdgeInsets { insets -> applyTopInset(topBarContent, insets) }

        return rootView
    }

    /**
     * Removes the paywall listener and closes the analytics writer before the adapter is
     * invalidated. The controller and adapter are dropped here rather than in onDestroyView,
     * because they live as long as the fragment.
     */
    override fun onDestroy() {
        paywall?.removeStateListener(this)
        eventListener.onClose()
        purchaseManager?.dispose()
        this.newsPagerAdapter?.invalidate()
        swiperController = null
        newsPagerAdapter = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the bag cancels subscriptions that would otherwise touch views that no longer
        // exist. The swiper view is detached so a later onCreateView can add it to a new
        // container.
        disposeBag.clear()
        swiperView?.let { it.removeFromParent() }
        swiperView = null
        toolbarScrollIndicator = null
        topBarContainer = null
        titleView = null
        shareArticleButton = null
        paywallMeterStripView = null
        overlayContainer = null

    }

    /**
     * Called by the swiper when a page becomes current. The synchronous part updates the index,
     * the screen tracker, the indicator, asset refresh, the ad wrapper and the share button; the
     * article-dependent work runs in a coroutine.
     */
    override fun onPageDidAppear(position: Int) {
        // Set first, so that currentArticle(), the title and the share button, including the
        // coroutines launched below, all see the new page.
        currentIndex = position
        screenTracker.currentScreenChanged("ArticlePageSwipe")
        this.toolbarScrollIndicator?.setCurrentStep(position)
        this.articleAssetsManager?.startRefresh()

        // An ad slot or a failed lookup ends the work here. In that case the top bar, paywall and
        // title are not updated for that page.
        suspend fun doAsync() {
            val newsArticleAtIndex = try {
                newsArticleAtIndex(position) ?: return
            } catch (t: Throwable) {
                Log.error("Error fetching article at page $position: $t")
                return
            }
            updateTopBarWithArticle(newsArticleAtIndex)
            val articleIdentification = NewsArticleIdentification(newsArticleAtIndex)
            // The view model arrives through a Single, and its callback runs independently of
            // updateTitle below. It applies the paywall first, then chooses which analytics event
            // to send.
            paywallViewModelProvider?.viewModel(newsArticleAtIndex)?.let {
                it.subscribeBy(onSuccess = { viewModel: ViewModel ->
                    updatePaywall(
                        viewModel, newsArticleAtIndex
                    )
                    val hasOverlay = viewModel.meterOverlayFile != null || viewModel.paywallOverlayFile != null
                    val hasPaywall = viewModel.paywallFile != null
                    if (!hasOverlay && !hasPaywall) {
                        // A normal page view is recorded only when the page has no overlay and no
                        // paywall file, and the page is remembered for onResume. Pages with an
                        // overlay record the overlay event instead, and their page view can come
                        // later from sendAnalyticsForPaywall once metered access is granted.
                        latestArticleForPageView =
                            ArticleWithIndex(newsArticleAtIndex, position)
                        analyticsSendOnNavigatedToPage(newsArticleAtIndex)
                    } else {
                        eventListener.onNavigatedToPageWithOverlay(articleIdentification)
                    }
                    previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(
                        newsArticleAtIndex.analyticsData
                    )
                    this.navigationSource =
                        NavigationSource.Article(newsArticleAtIndex.title)
                    analyticsRequestedAccessForArticle = null
                }).disposeIn(disposeBag)
            }
            // Runs right after the subscription is set up, without waiting for the view model.
            updateTitle(position, articleIdentification)
        }

        this.lifecycleScope.launch {
            doAsync()
        }
        // Tells the ad wrapper at this position, if any, that it became visible.
        // onPageDidDisappear sends the matching call.
        this.newsPagerAdapter?.mraidWebViewWrapperAtIndex(position)?.didAppear()
        updateShareButtonVisibility()
    }

    /**
     * Null until the first page has appeared, and for ad slots or failed lookups, because it goes
     * through newsArticleAtIndex.
     */
    internal suspend fun currentArticle(): NewsArticleFeedArticle? =
        currentIndex?.let {
            newsArticleAtIndex(it)
        }

    /**
     * Unlike currentArticle, this reads only the entry's identification and does not suspend. Ad
     * slots yield null.
     */
    private fun currentArticleId(): NewsArticleIdentification? =
        currentIndex?.let {
            newsArticleIdentificationAtIndex(it)
        }

    override fun onPageDidDisappear(position: Int) {
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(position)?.didDisappear()
    }

    /**
     * Moves the top bar and the views below it as the swiper pans, so the bar slides out or in
     * next to ad slots. It also records the swipe direction for analytics.
     */
    override fun onPan(positionOffset: Float, fromPosition: Int, toPosition: Int) {
        fun adjustY(adjust: (View) -> Unit) {
            this.topBarContainer?.let {
                adjust.invoke(it)
            }
        }

        // Direction is inferred from the change in offset. For example, 0.2 followed by 0.5 gives
        // LEFT_SWIPE, and 0.5 followed by 0.3 gives RIGHT_SWIPE. An offset of 0 leaves the last
        // gesture unchanged.
        if (positionOffset > 0) {
            if (previousPercent < positionOffset) {
                navigationGesture = Gesture.LEFT_SWIPE
            } else {
                navigationGesture = Gesture.RIGHT_SWIPE
            }
        }
        previousPercent = positionOffset
        // fadeTopBarToAd is 1 − offset and fadeAdToTopBar works out to offset itself. At offset
        // 0.25 they are 0.75 and 0.25.
        val fadeTopBarToAd = 1 - positionOffset
        val fadeAdToTopBar = 1 - fadeTopBarToAd

        val isFadingToAd: Boolean
        val isFadingFromAd: Boolean

        if (fromPosition > -1 && toPosition > -1) {
            // Swiping between 2 items
            val entries = this.fragmentArticles.entries

            // isFadingToAd is true when the page being left is an ad slot. isFadingFromAd is true
            // when the target is an ad slot, unless the page being left is the last page.
            val isFromAd = entries[fromPosition].isSlotAd()
            val isFromLast = fromPosition == (this.newsPagerAdapter?.pageCount ?: 0) - 1
            isFadingToAd = isFromAd
            isFadingFromAd = !isFromLast && entries[toPosition].isSlotAd()
        } else {
            // One of the positions is outside the pages
            isFadingToAd = fromPosition == -1 && toPosition != 0
            // With -1 marking a position outside the pages, panning in from before the first page
            // toward any page other than 0 counts as isFadingToAd. Panning out past any page other
            // than the last counts as isFadingFromAd.
            isFadingFromAd =
                toPosition == -1 && fromPosition != (this.newsPagerAdapter?.pageCount ?: 0) - 1
        }

        val isViewReturningToTopBar = !isFadingToAd && !isFadingFromAd
        // The bar is moved by the combined height of the top bar, the scroll indicator and the
        // meter strip, so all three can leave the screen together.
        val height = (this.topBarContainer?.height ?: 0) +
            (this.toolbarScrollIndicator?.height ?: 0) +
            (this.paywallMeterStripView?.height ?: 0)

        // Leaving an ad slot sets y to −height × (1 − offset). With height 200 and offset 0.25, y
        // is −150, and it reaches 0 as the offset approaches 1.
        if (isFadingToAd) {
            adjustY {
                it.y = -(height * fadeTopBarToAd)
            }
        }

        // Moving toward an ad slot sets y to −height × offset. With height 200 and offset 0.25, y
        // is −50, and the whole stack is off screen at offset 1.
        if (isFadingFromAd) {
            adjustY {
                it.y = -(height * fadeAdToTopBar)
            }
        }

        // Between two article pages the top bar is snapped back to y = 0.
        if (isViewReturningToTopBar) {
            adjustY {
                it.y = 0F
            }
        }
        // Make sure the toolbar top y position is below the current top bar
        this.topBarContainer?.let {
            this.toolbarScrollIndicator?.y = it.y + it.height
        }
        // Keep a visible meter strip below the scroll indicator
        this.toolbarScrollIndicator?.let {
            if (this.paywallMeterStripView?.visibility == View.VISIBLE) {
                this.paywallMeterStripView?.y = it.y + it.height
            }
        }

        // The indicator receives the raw offset and both positions so it can draw its progress
        // between steps.
        toolbarScrollIndicator?.setScrollIndicatorProgress(
            positionOffset,
            fromPosition,
            toPosition
        )
    }

    /**
     * When the overscroll fix is disabled in the config, web view overscroll reports are ignored
     * and this flag stays true.
     */
    override fun onAllowHorizontalScroll(allow: Boolean) {
        if (!disableOverscrollFix) {
            swiperEnabledByWebViewOverscroll = allow
            updateSwiperEnabledFlag()
        }
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
        swiperEnabledByWebViewEvent = enabled
        updateSwiperEnabledFlag()
    }

    /**
     * Shows a web view's custom (fullscreen) view in the overlay container. This works only when
     * hosted by an OrientationControlActivity and only when the custom view is a FrameLayout;
     * other views are ignored.
     */
    override fun onShowCustomView(
        fullScreenWebView: WebView,
        view: View,
        callback: WebChromeClient.CustomViewCallback
    ) {
        val activity = getContext() as? OrientationControlActivity
        if (activity == null) {
            return
        }
        if (view is FrameLayout) {
            this.videoViewContainer = view
            this.fullscreenWebView = fullScreenWebView
            this.overlayContainer?.addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // The web view's scroll position is saved so onHideCustomView can put the article back
            // where it was.
            webViewScrollPositionBeforeFullscreen = fullScreenWebView.scrollY

            // Hide the default status bar
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            // Enables full orientation support while in fullscreen. onHideCustomView calls
            // setDefaultOrientationSupport to reverse it.
            activity.enableFullOrientationSupport()
        }
    }

    /**
     * Reverses onShowCustomView: clears the fullscreen flag, removes the video container, resets
     * the fullscreen fields and restores the default orientation. The back callback also calls it.
     */
    override fun onHideCustomView(fullScreenWebView: WebView) {
        val activity = getContext() as? OrientationControlActivity
        if (activity == null) {
            return
        }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The saved scroll position is restored 300 ms later through a handler on the current
        // looper, instead of right away.
        webViewScrollPositionBeforeFullscreen?.let { scrollYPos ->
            currentLooperHandler().postDelayed(300L) {
                fullScreenWebView.scrollTo(fullScreenWebView.scrollX, scrollYPos)
            }
        }
        this.overlayContainer?.removeView(this.videoViewContainer)
        this.videoViewContainer = null
        this.webViewScrollPositionBeforeFullscreen = null
        this.fullscreenWebView = null

        activity.setDefaultOrientationSupport()
    }

    /**
     * Meter overlay callbacks forward their interaction data to the register and sign-in overlays.
     */
    override fun onPaywallMeterRegister(meterInteractionData: Map<String, String>) {
        showRegister(meterInteractionData)
    }

    override fun onPaywallMeterSignIn(meterInteractionData: Map<String, String>) {
        openSignIn(meterInteractionData)
    }

    /**
     * Opens the paywall purchase screen for the current article. The index is read synchronously
     * before launching, and the access string is resolved before the presenter is built.
     */
    override fun onPaywallMeterSubscribe(meterInteractionData: Map<String, String>) {
        val container = overlayContainer ?: return
        val index = currentIndex ?: return

        launchWithOuterScope(lifecycleScope) {
            val newsArticle = currentArticle() ?: return@launchWithOuterScope
            val articleAccess = articleAccess(index)
            // The Single emits the access string that was already resolved, so the presenter does
            // not query the paywall again.
            val onlyArticleAccess =
                Singles.fromClosure<String> { onSuccess, _ ->
                    onSuccess(
                        articleAccess
                    )
                }

            // PURCHASE as the initial context means onCloseButtonClicked disposes this presenter
            // without closing the swiper.
            val presenter =
                PurchaseFlowViewPresenter(
                    newsPaywallHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen,
                    container,
                    paywall, paywallIapContext, onlyArticleAccess,
                    lifecycleScope, PurchaseFlowType.PURCHASE.value
                )
            presenter.listener = this@NewsArticleFragment
            presenter.presentView(
                ArticleContext(NewsArticleIdentification(newsArticle), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(meterInteractionData)
            )
            // Stored only after presentView, so the previous presenter stays in the field until
            // then.
            purchaseFlowViewPresenter = presenter
        }
    }

    /**
     * Fired by the paywall for an article registered in requestMeteredAccessToArticle. The
     * requested-article marker is read and cleared before launching, so only one access change can
     * use it.
     */
    override fun newsPaywallDidChangeAccessState(
        paywall: NewsPaywall,
        articleIdentification: NewsArticleIdentification
    ) {
        val analyticsRequestedAccessForArticle = this.analyticsRequestedAccessForArticle
        this.analyticsRequestedAccessForArticle = null
        val index = this.currentIndex ?: return
        lifecycleScope.launch {
            sendAnalyticsForPaywall(
                articleIdentification,
                analyticsRequestedAccessForArticle,
                index
            )
        }
    }

    /**
     * Reapplies the paywall view model for the page at the given index. A page view is sent only
     * when the requested article matches both the changed article's identification and the article
     * at that index.
     */
    private suspend fun sendAnalyticsForPaywall(
        articleIdentification: NewsArticleIdentification,
        analyticsRequestedAccessForArticle: NewsArticleFeedArticle?,
        index: Int
    ) {
        val newsArticleAtIndex = newsArticleAtIndex(index) ?: return
        val viewModelSingle = paywallViewModelProvider?.viewModel(newsArticleAtIndex) ?: return
        // valueResult wraps the Single's outcome in a Result. An error is logged and the paywall
        // is left as it was.
        val result = viewModelSingle.valueResult()
        val exception = result.exceptionOrNull()

        if (exception == null) {
            updatePaywall(result.getOrThrow(), newsArticleAtIndex)
        } else {
            Log.error("Error getting view model for article $newsArticleAtIndex: $exception")
        }
        if (analyticsRequestedAccessForArticle != null && NewsArticleIdentification(
                analyticsRequestedAccessForArticle
            ) == articleIdentification && newsArticleAtIndex == analyticsRequestedAccessForArticle
        ) {
            analyticsSendOnNavigatedToPage(analyticsRequestedAccessForArticle)
        }
    }

    /**
     * Any paywall state change clears the pending access request, then reapplies the paywall to
     * the current page.
     */
    override fun newsPaywallDidChangeState(paywall: NewsPaywall) {
        analyticsRequestedAccessForArticle = null
        val index = currentIndex ?: return

        launchWithOuterScope(lifecycleScope) {
            val newsArticleAtIndex = newsArticleAtIndex(index) ?: return@launchWithOuterScope
            val viewModelSingle =
                paywallViewModelProvider?.viewModel(newsArticleAtIndex) ?: return@launchWithOuterScope
            val result = viewModelSingle.valueResult()
            val exception = result.exceptionOrNull()

            if (exception == null) {
                updatePaywall(result.getOrThrow(), newsArticleAtIndex)
            } else {
                Log.error("Error getting viewModel for article $newsArticleAtIndex: $exception")
            }
        }
    }

    /**
     * Disposes any open overlay, then resets the paywall meter through its debug call.
     */
    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    override fun onOpenSignIn() {
        openSignIn(emptyMap<String, String>())
    }

    /**
     * When the open presenter is a PAYWALL screen, it is disposed with false and the whole swiper
     * closes. Any other presenter is disposed with true and the article stays open. With no
     * presenter, initialContext is null, so the swiper does not close.
     */
    override fun onCloseButtonClicked() {
        val shouldDisposeWithoutListener =
            purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PAYWALL.value
        purchaseFlowViewPresenter?.dispose(!shouldDisposeWithoutListener)
        purchaseFlowViewPresenter = null
        if (shouldDisposeWithoutListener) {
            closeSwiper()
        }
    }

    /**
     * Disposes the open overlay with true and forgets it.
     */
    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    /**
     * Re-sends the page view with BackButton as the source when returning to a page that was
     * already counted. A paywalled page, or a page whose view was not counted, is skipped. It uses
     * the view lifecycle scope, so the view must exist.
     */
    override fun onResume() {
        super.onResume()
        launchWithOuterScope(viewLifecycleOwner.lifecycleScope) {
            val newsArticleAtIndex = currentArticle()
            val currentIndex = this@NewsArticleFragment.currentIndex
            if (newsArticleAtIndex != null && currentIndex != null) {
                if (latestArticleForPageView == ArticleWithIndex(
                        newsArticleAtIndex,
                        currentIndex
                    )
                ) {
                    navigationSource = NavigationSource.BackButton
                    analyticsSendOnNavigatedToPage(newsArticleAtIndex)
                }
            }
        }
    }

    /**
     * Restores through the purchase manager, if one was created in onCreate.
     */
    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onStartPurchase(productId: String) {
        startPurchase(productId, purchaseFlowViewPresenter)
    }

    /**
     * Purchases started from the meter overlay report errors to the adapter's overlay, not to the
     * purchase flow presenter.
     */
    override fun onPaywallOverlayStartPurchase(productId: String) {
        startPurchase(
            productId,
            newsPagerAdapter?.paywallMeterOverlay
        )
    }

    /**
     * Does nothing for an unknown product id. The error listener is set before purchasing so
     * failures from this purchase reach the caller's view.
     */
    private fun startPurchase(
        productId: String,
        listener: PaywallIapContext.PurchaseErrorListener?
    ) {
        val product = paywallIapContext.productForIdentifier(productId) ?: return
        paywallIapContext.purchaseErrorListener = listener
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
    }

    /**
     * Consumes metered access only when the paywall reports CanBeAccessedViaMeteredPaywall. It
     * marks the article for analytics, registers for its access change and records a
     * paymeter-consumed event with the meter counts.
     */
    override fun requestMeteredAccessToArticle(newsArticle: NewsArticleFeedArticle) {
        paywall?.let { paywall ->
            val stateSingle = paywall.accessStateForArticle(newsArticle)
            stateSingle.subscribeBy(onSuccess = { newsArticleAccessState: NewsArticleAccessState ->
                if (newsArticleAccessState is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                    // Set before the request, so the access state change that results from it
                    // finds the marker in newsPaywallDidChangeAccessState.
                    analyticsRequestedAccessForArticle = newsArticle
                    val newsArticleIdentification = NewsArticleIdentification(newsArticle)
                    paywall.addArticleListener(this, newsArticleIdentification)
                    paywall.requestMeteredAccessToArticle(newsArticle)
                    // Articles not found in the section map are reported with an empty section
                    // name.
                    val section = articleSectionMap?.sectionForArticle(newsArticle.publisherId) ?: ""
                    PaywallAnalyticsHelperKt.onArticlePaymeterConsumed(
                        newsArticleIdentification,
                        navigationSource,
                        navigationGesture,
                        section,
                        paywall.numberOfRemainingFreeArticles,
                        paywall.numberOfUsedFreeArticles,
                        paywall.numberOfFreeArticlesForPeriod,
                        paywall.paymeterConsumedByArticle(
                            newsArticleIdentification
                        )
                    )
                }
            }).disposeIn(disposeBag)
        }
    }

    /**
     * Returns true only when the tapped image belongs to a gallery of the fetched article and the
     * gallery was handed to openGallery. Otherwise it returns false, so the caller handles the URL
     * itself.
     */
    override fun photoGalleryUrlIntercepted(
        imageUrl: String,
        articleId: String
    ): Boolean {
        val newsNetworking = this.newsNetworking ?: return false
        val newsArticle = newsNetworking.fetchArticle(articleId)?.article ?: return false

        val articleIdentification = NewsArticleIdentification(articleId)
        val photoGallery =
            photoGalleryFromUrl(imageUrl, newsArticle, articleIdentification) ?: return false
        // If no photo matches, the index is -1, and openGallery clamps it to 0.
        val startIndex = photoGallery.indexOfFirst { it.matchesUrl(imageUrl, articleIdentification) }

        openGallery(photoGallery, startIndex, newsArticle)
        return true
    }

    /**
     * Sends a page view with the current navigation source and gesture. When there is no paywall
     * the meter counts are 0 and consumed is false.
     */
    private fun analyticsSendOnNavigatedToPage(newsArticle: NewsArticleFeedArticle) {
        val articleIdentification = NewsArticleIdentification(newsArticle)
        val currentSection = articleSectionMap?.sectionForArticle(newsArticle.publisherId) ?: ""

        val paywall = paywall
        eventListener.onNavigatedToPage(
            articleIdentification,
            navigationSource,
            navigationGesture,
            currentSection,
            paywall?.numberOfRemainingFreeArticles ?: 0,
            paywall?.numberOfUsedFreeArticles ?: 0,
            paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paywall?.paymeterConsumedByArticle(NewsArticleIdentification(newsArticle)) == true
        )
    }

    /**
     * Closes the swiper by popping the last fragment from the fragment presenter.
     */
    private fun closeSwiper() {
        // Analytics and the front tab update run in a coroutine after the current article
        // resolves. The screen change, the previous-screen data and the fragment pop are requested
        // right away, without waiting for that coroutine.
        launchWithOuterScope(lifecycleScope) {
            val newsArticleAtIndex = currentArticle() ?: return@launchWithOuterScope
            val section =
                articleSectionMap?.sectionForArticle(newsArticleAtIndex.publisherId) ?: ""
            val articleIdentification = NewsArticleIdentification(newsArticleAtIndex)
            val navigationSource = navigationSource
            val navigationGesture = navigationGesture

            val paywall = paywall
            onArticlesViewClosed(
                articleIdentification,
                navigationSource,
                navigationGesture,
                section,
                paywall?.numberOfRemainingFreeArticles ?: 0,
                paywall?.numberOfUsedFreeArticles ?: 0,
                paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paywall?.paymeterConsumedByArticle(articleIdentification) == true
            )
            updateFrontTabTracker()
        }
        screenTracker.currentScreenChanged("CloseArticleSwiper")
        previousAnalyticsDataTracker?.let {
            // Reports the section front's analytics data as the screen the user returns to.
            it.userDidNavigateToScreenWithAnalyticsData(previousAnalyticsDataTracker?.currentSectionFrontAnalyticsData)
        }

        Provider.fragmentPresenter.last { fragmentPresenter: FragmentPresenter? ->
            fragmentPresenter?.popFragment()
        }
    }

    /**
     * Changes the front tab to the current article's tab, if the article has one and tracking is
     * enabled by the arguments.
     */
    private fun updateFrontTabTracker() {
        if (isUpdatingFrontTabTrackerEnabled) {
            launchWithOuterScope(lifecycleScope) {
                val newsArticleAtIndex = currentArticle() ?: return@launchWithOuterScope
                val tabId = fragmentArticles.tabIdForArticle(newsArticleAtIndex)
                if (tabId != null) {
                    frontTabTracker?.frontTabChangedToTab(tabId)
                }
            }
        }
    }

    /**
     * Ad slots have no identification and return null.
     */
    private fun newsArticleIdentificationAtIndex(index: Int): NewsArticleIdentification? {
        val swiperEntry = fragmentArticles.entries[index]
        return when (swiperEntry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> swiperEntry.article
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
        }
    }

    /**
     * Returns null and logs a warning if the article can't be resolved.
     */
    private suspend fun newsArticleAtIndex(index: Int): NewsArticleFeedArticle? {
        return try {
            this.fragmentArticles.entries[index].articleFeedArticle()
        } catch (t: Throwable) {
            Log.warn("Error getting article feed article: $t")
            null
        }
    }

    /**
     * Returns the first gallery that contains a photo matching the URL for this article. It
     * returns null when the article has no galleries or no photo matches.
     */
    private fun photoGalleryFromUrl(
        url: String,
        newsArticle: NewsArticleFeedArticle,
        identification: NewsArticleIdentification
    ): List<NewsPhoto>? {
        val galleries = newsArticle.photoGalleries ?: return null
        for (photos in galleries) {
            for (photo in photos) {
                if (photo.matchesUrl(url, identification)) {
                    return photos
                }
            }
        }
        return null
    }

    /**
     * Opens a full screen gallery (if needed).
     *
     * @param newsPhotos the list of [NewsPhoto]'s for the gallery.
     * @param startIndex the start index of the gallery.
     * @param newsArticle the article the photos belong to.
     */
    private fun openGallery(
        newsPhotos: List<NewsPhoto>,
        startIndex: Int,
        newsArticle: NewsArticleFeedArticle
    ) {
        // When offline, or when no network provider exists, only photos that have a localName are
        // kept. For example, 5 photos with 2 stored locally give a gallery of 2.
        val networkStateProvider = this.networkStateProvider
        val photos: List<NewsPhoto> = if (networkStateProvider == null ||
            !networkStateProvider.isInternetConnectionAvailable()
        ) {
            newsPhotos.filter { photo: NewsPhoto -> photo.localName != null }
        } else {
            newsPhotos
        }

        if (photos.isNotEmpty()) {
            // The gallery opens only if the article is part of this swiper's list.
            fragmentArticles.articleIndex { articleIdentification ->
                articleIdentification.publisherId == newsArticle.publisherId
            } ?: return
            val sectionTitle = articleSectionMap?.sectionForArticle(newsArticle.publisherId) ?: ""
            // maxOf turns a start index of -1 into 0.
            val fragment = PhotoGalleryFragment.newInstance(
                ArrayList<Parcelable>(photos),
                maxOf(0, startIndex),
                newsArticle,
                sectionTitle,
                "article"
            )

            Provider.fragmentPresenter.last { fragmentPresenter: FragmentPresenter? ->
                fragmentPresenter?.presentFragmentAsOverlay(
                    fragment,
                    "photo_gallery"
                )
            }
        }
    }

    /**
     * Jumps without animation to the source article given by KEY_SOURCE_ARTICLE_PUBLISHER_ID and
     * moves the indicator to the same step. If the id is missing or not in the list, the swiper
     * keeps its default page.
     */
    private fun setStartPosition(viewPager: SwiperView) {

        val arguments = getArguments()
        if (arguments == null) {
            return
        }
        val sourceArticlePublisherId = arguments.getString(
            Companion.KEY_SOURCE_ARTICLE_PUBLISHER_ID
        )
        if (sourceArticlePublisherId == null) {
            return
        }
        val current = this.fragmentArticles.articleIndex(
            NewsArticleIdentification(sourceArticlePublisherId)
        )

        if (current == null) {
            return
        }

        this.toolbarScrollIndicator?.setCurrentStep(current)
        viewPager.setCurrentPageIndex(current, false)
    }

    /**
     * The share button is visible only when the current article has a non-empty share link. It is
     * left unchanged when no article resolves.
     */
    private fun updateShareButtonVisibility() {
        launchWithOuterScope(lifecycleScope) {
            val newsArticleAtIndex = currentArticle() ?: return@launchWithOuterScope
            shareArticleButton?.let {
                if (newsArticleAtIndex.shareLinkUrl.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * With CLOSE_BUTTON mode, or when opened modally, a text close button is shown and the back
     * button is hidden. Otherwise a tinted back button and the title both act as close, with
     * horizontal padding on the inner bar. Every path ends in closeSwiper.
     */
    private fun configureCloseMode(articlesDisplayConfiguration: NewsArticlesDisplayConfiguration) {
        val topBarContainer = topBarContainer

        val topBarContainerInner =
            topBarContainer?.findViewById<LinearLayout>(R.id.m_articles_top_bar_container)
        val closeButton =
            topBarContainer?.findViewById<Button>(R.id.m_articles_top_scroll_bar_close_button)
        val backButton =
            topBarContainer?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_back_button)
        val titleView =
            topBarContainer?.findViewById<TextView>(R.id.m_articles_top_scroll_bar_title)

        /**
         * If CLOSE_BUTTON mode selected, or opened in "modal" mode, apply specific view modifications and set listeners
         * else, apply other modifications and set listeners
         */
        if (articlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.CLOSE_BUTTON || modal) {
            // In this mode only the close button closes the swiper, and the title only gets left
            // padding.
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { closeSwiper() }
            closeButton?.text = getString(R.string.ui_close_button)
            closeButton?.setTextColor(
                articlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(
                    context
                )
            )
            val paddingLeft = resources.getDimensionPixelSize(
                R.dimen.m_articles_top_bar_title_left_padding
            )
            titleView?.setPadding(paddingLeft, 0, 0, 0)
            backButton?.visibility = View.GONE
        } else {
            closeButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
            val tintColor = articlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(
                context
            )
            backButton?.setColorFilter(tintColor)
            titleView?.setTextColor(tintColor)

            backButton?.setOnClickListener { closeSwiper() }
            titleView?.setOnClickListener { closeSwiper() }
            val padding =
                resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            topBarContainerInner?.setPadding(padding, 0, padding, 0)
        }
    }

    /**
     * The title follows a fixed priority: the counter when enabled and there is more than one
     * page, then the forced title, then the section name in SECTION_NAME mode when not modal,
     * otherwise empty. For example, index 2 of 10 pages shows "3 / 10"; with one page it falls
     * through to the next rule.
     */
    @SuppressLint("SetTextI18n")
    private fun updateTitle(index: Int, articleId: NewsArticleIdentification) {
        val sectionName = (articleSectionMap?.sectionForArticle(articleId.publisherId)
            ?: getString(R.string.ui_default_news_section_title))
        val pageCount: Int = this.newsPagerAdapter?.pageCount ?: 0
        if (showArticleCounter && pageCount > 1) {
            titleView?.text = "${index + 1} / $pageCount"
        } else if (forcedBackTitle != null) {
            titleView?.text = forcedBackTitle
        } else if (newsArticlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.SECTION_NAME && !modal) {
            titleView?.text = sectionName
        } else {
            titleView?.text = ""
        }
    }

    /**
     * Maps each section name to the publisher ids of the articles in matching tabs, using the
     * current feed contents. Only tabs named like the source section are used, and a missing
     * config, tab list or provider factory yields an empty map.
     */
    private fun createArticleSectionMapForAnalytics(
        appConfig: AppConfig?, currentSectionName: String?
    ): ArticleSectionMap {
        if (appConfig == null) {
            return ArticleSectionMap.empty()
        }
        val tabConfigurations = appConfig.tabConfigurations ?: return ArticleSectionMap.empty()
        val newsFeedProviderFactory = this.newsFeedProviderFactory ?: return ArticleSectionMap.empty()

        val articleIdToSectionName: MutableMap<String, Set<String>> = mutableMapOf()
        for (tabConfig in tabConfigurations) {
            // Only tabs whose name equals the source section are read. A null section name matches
            // only tabs with a null name.
            if (tabConfig.name != currentSectionName) {
                continue
            }

            val newsFeedConfig = tabConfig.newsFeedConfig ?: continue
            val url = newsFeedConfig.url ?: continue
            val newsFeedProvider = newsFeedProviderFactory.getNewsFeedProvider(
                url,
                newsFeedConfig.mergeConfig,
                newsFeedConfig.triggerRefreshOnStoreKeys ?: emptySet()
            )

            val articles = newsFeedProvider.feed?.articles ?: continue
            for (article in articles) {
                // The article's own section title takes priority over the tab name. Articles with
                // neither are skipped.
                val sectionName = article.sectionTitle ?: tabConfig.name ?: continue
                val articleIds = articleIdToSectionName[sectionName] ?: emptySet()
                // Ids are merged into a set, so an article listed in several matching tabs appears
                // once per section.
                articleIdToSectionName[sectionName] = articleIds + setOf(article.publisherId)
            }
        }
        return ArticleSectionMap(articleIdToSectionName)
    }

    /**
     * A null strip text hides the strip. Any text shows it along with the get-access label.
     */
    private fun updateMeterStrip(stripText: String?, getAccessText: String?) {
        if (stripText != null) {
            this.paywallMeterStripView?.visibility = View.VISIBLE
            paywallMeterStripView?.setText(stripText)
            paywallMeterStripView?.setGetAccessText(getAccessText)
        } else {
            this.paywallMeterStripView?.visibility = View.GONE
        }
    }

    /**
     * Applies a paywall view model to the page. It may consume metered access automatically, opens
     * a paywall screen when one is required, updates the meter strip, and lets the adapter adjust
     * its views.
     */
    private fun updatePaywall(viewModel: ViewModel, article: NewsArticleFeedArticle) {
        val meterConfig = paywall?.meter?.meterConfig
        // When the meter config auto-consumes, every application of the view model (page
        // appearance or paywall change) requests metered access. requestMeteredAccessToArticle
        // still acts only when the paywall allows metered access.
        if (meterConfig != null && meterConfig.autoConsumeMeteredAccessOnArticleAppear) {
            requestMeteredAccessToArticle(article)
        }

        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)
        this.newsPagerAdapter?.modifyViewsIfNeededByPaywall(viewModel)
    }

    /**
     * Opens the sign-in screen for the current article, with its access string resolved before the
     * presenter is built, and replaces the stored presenter.
     */
    private fun openSignIn(presentationContext: Map<String, String>) {
        val container = overlayContainer ?: return

        launchWithOuterScope(lifecycleScope) {
            val newsArticle = currentArticle() ?: return@launchWithOuterScope
            val presenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.SignInScreen,
                container,
                paywall,
                paywallIapContext,
                Single.just(articleAccess(newsArticle)),
                lifecycleScope,
                PurchaseFlowType.SIGN_IN.value
            )
            presenter.listener = this@NewsArticleFragment
            presenter.presentView(
                ArticleContext(NewsArticleIdentification(newsArticle), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(presentationContext)
            )
            purchaseFlowViewPresenter = presenter
        }
    }

    /**
     * The share uses the entry's identification, so it does nothing on ad slots.
     */
    private fun shareCurrentArticle() {
        val context = getContext() ?: return
        launchWithOuterScope(lifecycleScope) {
            val articleIdentification = currentArticleId() ?: return@launchWithOuterScope
            share(articleIdentification, context)
        }
    }

    /**
     * Every failure leads to "unknown": no paywall, no access Single, or an error from the Single.
     */
    private suspend fun articleAccess(
        newsArticle: NewsArticleFeedArticle
    ): String {
        val paywall = this.paywall ?: return "unknown"
        val singleHtml = paywall.accessHtmlContextStateForArticle(newsArticle) ?: return "unknown"
        return singleHtml.valueResult().getOrNull() ?: "unknown"
    }

    /**
     * Same as the article overload, but resolves the article from a page index first; a missing
     * article also gives "unknown".
     */
    private suspend fun articleAccess(
        index: Int
    ): String {
        val newsArticle = newsArticleAtIndex(index) ?: return "unknown"
        val paywall = this.paywall ?: return "unknown"
        val state = paywall.accessHtmlContextStateForArticle(newsArticle) ?: return "unknown"
        return state.valueResult().getOrNull() ?: "unknown"
    }

    /**
     * Returns the paywall's Single without subscribing to it. Without a paywall it emits
     * "unknown".
     */
    private fun articleAccessSingle(
        newsArticle: NewsArticleFeedArticle
    ): Single<String> {
        return this.paywall?.accessHtmlContextStateForArticle(newsArticle) ?: Single.just("unknown")
    }

    /**
     * Opens a paywall screen only when no overlay is already shown and the view model names a
     * paywall file. A null file does not close an existing overlay.
     */
    private fun updatePaywallScreen(paywallFile: AssetPackHtmlFile?, newsArticle: NewsArticleFeedArticle) {
        val container = overlayContainer ?: return
        if (purchaseFlowViewPresenter == null && paywallFile != null) {
            launchWithOuterScope(lifecycleScope) {
                val newsArticle2 = currentArticle() ?: return@launchWithOuterScope
                val presenter =
                    PurchaseFlowViewPresenter(
                        newsPaywallHtmlProvider,
                        paywallFile, container, paywall, paywallIapContext,
                        articleAccessSingle(newsArticle),
                        lifecycleScope, PurchaseFlowType.PAYWALL.value
                    )
                presenter.listener = this@NewsArticleFragment
                presenter.presentView(
                    ArticleContext(NewsArticleIdentification(newsArticle2), navigationSource)
                )
                purchaseFlowViewPresenter = presenter
            }
        }
    }

    /**
     * Opens the register screen with the meter interaction data. It follows the same steps as
     * onPaywallMeterSubscribe, but with REGISTER as its flow type.
     */
    private fun showRegister(meterInteractionData: Map<String, String>) {
        val container = overlayContainer ?: return
        val index = currentIndex ?: return
        launchWithOuterScope(lifecycleScope) {
            val newsArticle = currentArticle() ?: return@launchWithOuterScope
            val ableToAccess = articleAccess(index)
            val onlyArticleAccess =
                Singles.fromClosure<String> { onSuccess, _ ->
                    onSuccess(
                        ableToAccess
                    )
                }

            val presenter =
                PurchaseFlowViewPresenter(
                    newsPaywallHtmlProvider,
                    AssetPackHtmlFile.Register, container, paywall, paywallIapContext, onlyArticleAccess,
                    lifecycleScope, PurchaseFlowType.REGISTER.value
                )
            presenter.listener = this@NewsArticleFragment
            presenter.presentView(
                ArticleContext(NewsArticleIdentification(newsArticle), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(meterInteractionData)
            )
            purchaseFlowViewPresenter = presenter
        }
    }

    /**
     * Swiping is on when (default or web view event) is true and the overscroll flag is true. For
     * example, with default false and event true, swiping follows the overscroll flag; with both
     * false it is off.
     */
    private fun updateSwiperEnabledFlag() {
        swiperController?.setSwipeEnabled(
            (swiperEnabledByDefault || swiperEnabledByWebViewEvent) &&
                    swiperEnabledByWebViewOverscroll
        )
    }

    /**
     * Configures the top bar with new top bar configuration.
     *
     * @param topBarConfig The TopBarConfig to be set
     * @param rootView The root View of the TopBar
     * @param buttons The buttons shown in the TopBar
     * @param buttonFilters current states of filters that need to be enabled or disabled
     * @param clickListeners onClick functions by their button id
     */
    private fun configureTopBar(
        topBarConfig: TopBarConfig,
        rootView: View,
        buttons: List<TopBarButtonId>,
        buttonFilters: Map<TopBarButtonId, Boolean>,
        clickListeners: Map<TopBarButtonId, () -> Unit>
    ) {
        // The title mode is derived from the source the swiper was opened from, not from the
        // source of later pages.
        val titleMode = NavigationSourceKt.titleModeFromNavigationSource(originalNavigationSource, topBarConfig.titleConfig)
        topBarState.value = TopBarState(
            topBarConfig, buttons, buttonFilters, titleMode,
            { closeSwiper() },
            clickListeners
        )
        // The miniplayer subscription is added to disposeBag, so it ends in onDestroyView.
        manageMiniplayer(setupTopBarInView(rootView, topBarState)).disposeIn(disposeBag)

        // Whenever the saved articles list changes, the top bar is rebuilt for the current article
        // so the bookmark toggle stays in sync.
        savedArticlesService?.articles?.subscribe {
            updateTopBarWithCurrentArticle()
        }?.disposeIn(disposeBag)
    }

    /**
     * Update top bar with article to toggle bookmark icon and enable onClicksListener with correct values
     * @param newsArticle The current article on the TopBar
     */
    private fun updateTopBarWithArticle(newsArticle: NewsArticleFeedArticle) {
        // Uses the config's article right-side buttons, or else the bookmark and share configs
        // that are present.
        val context = context ?: return
        val topBarConfig = userProfile.appConfig?.topBarConfig ?: return
        val topBarButtons = topBarConfig.articleRightSideButtons
            ?: listOfNotNull<TopBarButton>(topBarConfig.bookmarkConfig, topBarConfig.shareArticleConfig)


        // Bookmark needs the saved articles service and a bookmark config; Share needs a share
        // link and a share config; Custom needs the article's raw values to contain its share URL
        // field. Downloads is always removed, and Search, Settings and Notifications are always
        // kept.
        val buttons = topBarButtons.filter {
            when (it.id) {
                is TopBarButtonId.Bookmark -> savedArticlesService != null && topBarConfig.bookmarkConfig != null
                is TopBarButtonId.Share -> newsArticle.shareLinkUrl != null && topBarConfig.shareArticleConfig != null
                is TopBarButtonId.Custom -> {
                    val config = it as? IdentifiedButtonConfig
                    val rawValues = newsArticle.rawValues
                    rawValues != null && rawValues.containsKey(config?.shareUrlField)
                }

                is TopBarButtonId.Downloads -> false
                is TopBarButtonId.Search, is TopBarButtonId.Settings, is TopBarButtonId.Notifications -> true
            }
        }
        // Each kept button gets its action: toggle the bookmark, share the article link, or share
        // the string found under the custom button's field. Other buttons get an empty action.
        val clickListeners = buttons.associate<TopBarButton, TopBarButtonId, () -> Unit> { button ->
            button.id to
                when (button.id) {
                    is TopBarButtonId.Bookmark -> {
                        { savedArticlesService?.toggleArticle(newsArticle.publisherId) }
                    }

                    is TopBarButtonId.Share -> {
                        { shareWithArticleFeedArticle(newsArticle, newsArticle.shareLinkUrl, context) }
                    }

                    is TopBarButtonId.Custom -> {
                        {
                            val config = button as? IdentifiedButtonConfig
                            newsArticle.rawValues?.get(config?.shareUrlField)?.let { rawValue ->
                                (rawValue as? String)?.let { shareUrl ->
                                    shareWithArticleFeedArticle(newsArticle, shareUrl, context)
                                }
                            }
                        }
                    }

                    is TopBarButtonId.Search, is TopBarButtonId.Settings, is TopBarButtonId.Notifications, is TopBarButtonId.Downloads -> {
                        {}
                    }
                }
        }

        // Only the fields given here are replaced; the close callback set in configureTopBar is
        // kept by copy.
        val currentState = topBarState.value
        topBarState.value = currentState.copy(
            config = topBarConfig,
            buttons = buttons.map { it.id },
            toggleState = mapOf(
                TopBarButtonId.Bookmark to
                    (savedArticlesService?.articles?.value?.contains(
                        newsArticle.publisherId
                    ) ?: false)
            ),
            titleMode = NavigationSourceKt.titleModeFromNavigationSource(originalNavigationSource, topBarConfig.titleConfig),
            callbacks = clickListeners
        )
    }

    /**
     * Used by the saved articles subscription to refresh the top bar for whichever page is
     * current.
     */
    private fun updateTopBarWithCurrentArticle() {
        suspend fun doAsync() {
            val index = currentIndex ?: return
            val article = try {
                newsArticleAtIndex(index) ?: return
            } catch (t: Throwable) {
                Log.error("Error fetching article at page $index: $t")
                return
            }
            updateTopBarWithArticle(article)
        }

        lifecycleScope.launch {
            doAsync()
        }
    }

    class DynamicFeedContent(val feedProvider: NewsFeedProviderImpl)

    /**
     * Argument keys read in onCreate and setStartPosition.
     */
    companion object {
        /**
         * The content to use for article swiping.
         */
        const val KEY_CONTENT: String = "content"
        /**
         * Boolean, default false. When true, the swiper uses the close button style and
         * updateTitle never shows the section name.
         */
        const val KEY_MODAL: String = "modal"
        /**
         * Boolean; true turns off default swiping, leaving web view events to enable it.
         */
        const val KEY_SHOULD_DISABLE_SWIPER: String = "should_disable_swiper"
        /**
         * Required NavigationSource parcelable; onCreate throws if it is absent.
         */
        const val KEY_NAVIGATION_SOURCE: String = "navigation_source"

        /**
         * Defines an article id for the source article.
         */
        const val KEY_SOURCE_ARTICLE_PUBLISHER_ID: String = "source_article_publisher_id"

        /**
         * Defines the url of the feed the source article comes from.
         */
        const val KEY_SOURCE_FEED_URL: String = "source_feed_url"

        /**
         * Defines a feed article index for the source article.
         */
        const val KEY_SOURCE_ARTICLE_FEED_INDEX: String = "source_article_feed_index"

        /**
         * The news display configuration.
         */
        const val KEY_NEWS_DISPLAY_CONFIGURATION: String = "news_display_configuration"

        /**
         * The forced back button title. Skipped if none is specified.
         */
        const val KEY_FORCED_BACK_TITLE: String = "forced_back_title"

        /**
         * The Universal Link Parser JS.
         */
        const val KEY_UNIVERSAL_LINK_PARSER_JS: String = "articles_link_id_extractor_js"

        /**
         * Article group id that this article belongs to. Optional.
         */
        const val KEY_GROUP_ID: String = "group_id"

        /**
         * Should update front-tab tracker automatically
         */
        const val KEY_UPDATE_FRONT_TAB: String = "update_front_tab"
    }
}
