/*
 * Supplies the pages of a Swiper pager of news entries. Article entries get a web view holder
 * whose feed article is fetched in a coroutine and then loaded either from the article's external
 * URL or from a generated article URL. Slot-ad entries get an AdView built from a flight reserved
 * ahead of time. Holders move from the active set to a recycle list as pages are removed, and each
 * active holder is registered as a login-state listener. A current-page flow set up by
 * followCurrentPage drives handlePage, which notifies the shown ad and reserves flights for slot
 * ads up to ten entries ahead.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.mainLooperHandler
import fi.selbenix.common.webview.HorizontalScrollObserver
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.rxjava.Single
import fi.selbenix.swiper.Swiper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class NewsPagerAdapter(
    private val context: Context,
    internal val webViewListener: WebViewListener,
    private val iapContext: PaywallIapContext,
    private val fragmentArticles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    productionFeatureCheckup: Boolean,
    slowRenderingFix: Boolean,
    loadArticleUrlSingle: Single<String>,
    paywallInfoProvider: PaywallInfoProvider? = null,
    paywallMeterListener: PaywallMeterOverlay.Listener? = null,
    private val scope: CoroutineScope,
) : Swiper.DataSource {
    private var dataSourceListener: Swiper.DataSource.Listener? = null
    private val articleWebViewFactory =
        ArticleWebViewFactory(context, productionFeatureCheckup, slowRenderingFix)
    /**
     * Holders attached to live pages; the delayed load paths check membership here to skip holders
     * that were removed meanwhile.
     */
    internal val webViewHolders = HashSet<WebViewHolder>()
    /**
     * Filled by onDidRemovePage after prepareForReuse and drained oldest-first by createWebView.
     */
    private val recycledWebViewHolders = mutableListOf<WebViewHolder>()
    /**
     * Stays null until the first page is handled, and updateAds does nothing while it is null.
     */
    private var currentPageIndex: Int? = null
    private val globalKeyValueStore: KeyValueStore = EditionsReader.getGlobalKeyValueStore(context)
    internal val httpEventProcessor = WebViewHttpEventProcessor()
    internal val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    private var currentPageCollectorJob: Job? = null
    /**
     * One horizontal-scroll collector per holder, replaced each time the holder is handed out
     * again.
     */
    private val scrollCollectorJobs = HashMap<WebViewHolder, Job>()
    /**
     * Lets onDidRemovePage cancel a fetch still running for a holder that is being recycled.
     */
    private val articleLoadJobs = HashMap<WebViewHolder, Job>()

    /**
     * Flights keyed by content index, reserved by updateAds and read when a slot-ad page is built.
     */
    @SuppressLint("UseSparseArrays")
    private val adFlights = LinkedHashMap<Int, SlotAdFlight>()

    /**
     * Ad views keyed by page index; building a new view for an index disposes the one it replaces.
     */
    @SuppressLint("UseSparseArrays")
    private val adViews = LinkedHashMap<Int, AdView>()

    /**
     * Exists only when both a paywall info provider and a listener are given; otherwise paywall
     * adjustments do nothing.
     */
    val paywallMeterOverlay: PaywallMeterOverlay? =
        if (paywallInfoProvider != null && paywallMeterListener != null) {
            PaywallMeterOverlay(
                context = context,
                globalKeyValueStore = globalKeyValueStore,
                paywallInfoProvider = paywallInfoProvider,
                listener = paywallMeterListener,
                iapContext = iapContext,
                accessInformation = loadArticleUrlSingle,
            )
        } else {
            null
        }

    internal interface WebViewListener {
        fun onLinkClicked(link: String, title: String)

        fun onOpenSignIn()

        fun onAllowHorizontalScroll(allowed: Boolean)
        fun onSetSwipingEnabled(enableSwiping: Boolean)

        fun onShowCustomView(
            webView: WebView,
            view: View,
            callback: WebChromeClient.CustomViewCallback,
        )

        fun onHideCustomView(webView: WebView)

        fun photoGalleryUrlIntercepted(url: String, title: String): Boolean
    }

    /**
     * Reuses the oldest recycled holder with its publisher id updated, or else creates a new one,
     * then resets it: white background, web view hidden until its article is fetched.
     */
    private fun createWebView(publisherId: String): WebViewHolder =
        if (recycledWebViewHolders.isNotEmpty()) {
            recycledWebViewHolders.removeAt(0).apply { this.publisherId = publisherId }
        } else {
            articleWebViewFactory.createWebViewWrapper(publisherId)
        }.apply {
            containerView.setBackgroundColor(Color.WHITE)
            webView.visibility = View.GONE
            // Cancelling the old collector keeps a reused holder from forwarding scroll permission
            // from two subscriptions.
            scrollCollectorJobs.remove(this)?.cancel()
            // Only web views implementing HorizontalScrollObserver report horizontal-scroll
            // permission to the listener.
            val observer = webView as? HorizontalScrollObserver
            observer?.allowHorizontalScroll
                ?.onEach { webViewListener.onAllowHorizontalScroll(it) }
                ?.launchIn(scope)
                ?.let { scrollCollectorJobs[this] = it }
        }

    private fun handlePage(index: Int) {
        adViews[index] ?.didAppear()
        updateAdsAfterShowingPageAtIndex(index)
    }

    /**
     * Matches by identity against each active holder's container view.
     */
    private fun getHolderForView(view: View): WebViewHolder? =
        webViewHolders.find { view === it.containerView }

    private fun getLoginStateProvider(): LoginStateProvider? = Provider.async?.loginStateProvider

    /**
     * Fetches the feed article again, then loads the generated article URL only if the holder is
     * still active and still assigned to this publisher id, since it may have been recycled for
     * another article.
     */
    private fun loadArticleAfterDelay(
        holder: WebViewHolder,
        swiperEntry: NewsArticleFragmentArticles.SwiperEntry.Article,
    ) {
        launchWithOuterScope(scope) {
            val feedArticle: NewsArticleFeedArticle = swiperEntry.articleFeedArticle()
            // Skip holders that were removed or recycled meanwhile
            if (webViewHolders.contains(holder) && holder.publisherId == swiperEntry.article.publisherId) {
                val articleUrl = newsArticleHttpUrlFactory.articleUrl(swiperEntry.article.publisherId)
                // The base and share URLs are stored on the holder before the load starts.
                holder.baseUrl = articleUrl
                holder.shareLinkUrl = feedArticle.shareLinkUrl
                holder.webView.loadUrl(articleUrl)
            }
        }
    }

    private fun loadLinkAfterDelay(holder: WebViewHolder, externalLink: String?) {
        // Posting with zero delay queues the load on the main looper to run after the current
        // message; a null link or an inactive holder loads nothing.
        mainLooperHandler().postDelayed({
            if (webViewHolders.contains(holder) && externalLink != null) {
                holder.webView.loadUrl(externalLink)
            }
        }, 0)
    }

    private fun updateAdsAfterShowingPageAtIndex(index: Int) {
        currentPageIndex = index
        updateAds()
    }

    /**
     * Replaces any earlier collector, so only the latest flow drives page handling; repeated
     * indexes and nulls are ignored.
     */
    fun followCurrentPage(currentPageFlow: SharedFlow<Int?>) {
        currentPageCollectorJob?.cancel()
        currentPageCollectorJob = scope.launch {
            currentPageFlow.distinctUntilChanged()
                .filterNotNull()
                .collect {
                    handlePage(it)
                }
        }
    }

    override fun getContentForPage(index: Int, parent: Context): View {
        // An index past the entry list yields an empty placeholder view instead of throwing.
        if (index >= getPageCount()) {
            Log.error("No article for this position.")
            return View(context)
        }

        fragmentArticles.didShowEntryAt(index)

        return when (val entry = fragmentArticles.entries[index]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                val holder = createWebView(entry.article.publisherId)
                // The job is kept per holder so removing the page can cancel an unfinished fetch.
                articleLoadJobs[holder] = scope.launch {
                    val articleFeedArticle = try {
                        entry.articleFeedArticle()
                    } catch (throwable: Throwable) {
                        // On a failed fetch the web view stays hidden and holder.article stays
                        // null.
                        Log.error("Error fetching article for entry $entry: $throwable")
                        return@launch
                    }

                    holder.webView.visibility = View.VISIBLE
                    val loadedFromExternalNewsWebpage = articleFeedArticle.shouldBeLoadedFromExternalUrl()
                    if (loadedFromExternalNewsWebpage) {
                        ArticleMraidWebViewWrapperConfiguratorKt.configureArticleMraidWebViewWrapper(
                            holder,
                            entry.article.publisherId,
                            true,
                            webViewListener,
                            httpEventProcessor,
                        )
                        // With no external URL the coroutine ends before holder.article is set, so
                        // paywall adjustment skips this holder.
                        val externalLinkUrl = articleFeedArticle.contentExternalUrl ?: return@launch
                        // Without a registered decorator the undecorated URL is used.
                        val decoratedExternalLinkUrl = UrlAnalyticsDecoratorHolder.decorator()
                            ?.decorateUrl(externalLinkUrl) ?: externalLinkUrl
                        loadLinkAfterDelay(holder, decoratedExternalLinkUrl)
                    } else {
                        ArticleMraidWebViewWrapperConfiguratorKt.configureArticleMraidWebViewWrapper(
                            holder,
                            entry.article.publisherId,
                            false,
                            webViewListener,
                            httpEventProcessor,
                        )
                        loadArticleAfterDelay(holder, entry)
                    }
                    // Set only after a load has been started, which marks the holder as ready for
                    // paywall adjustment.
                    holder.article = articleFeedArticle
                }

                // Add listener for login state changes
                getLoginStateProvider()?.addLoginStateListener(holder)

                // Registered as active only after the launch, so the delayed loads see the holder
                // as current.
                webViewHolders.add(holder)
                holder.containerView
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // A slot whose flight has not been reserved yet, or whose entry was dropped, shows
                // a white placeholder.
                val flight = adFlights[index]
                if (flight != null) {
                    AdView(parent).apply {
                        setBackgroundColor(Color.BLACK)
                        configure(flight, null)
                        // put returns the view previously stored for this index, which is
                        // disposed.
                        adViews.put(index, this)?.dispose()
                    }
                } else {
                    Log.warn("No flight found for slot ad at $index")
                    View(parent).apply {
                        setBackgroundColor(Color.WHITE)
                    }
                }
            }
        }
    }

    override fun getPageCount(): Int = fragmentArticles.entries.size

    /**
     * Unregisters login listeners, forgets active holders and their load jobs, and disposes every
     * ad view; recycled holders and reserved flights are kept.
     */
    fun invalidate() {
        for (holder in webViewHolders) {
            getLoginStateProvider()?.removeLoginStateListener(holder)
        }

        webViewHolders.clear()
        articleLoadJobs.clear()

        adViews.values.forEach { it.dispose() }
        adViews.clear()
    }

    /**
     * Only holders with a fetched article are adjusted.
     */
    fun modifyViewsIfNeededByPaywall(model: ViewModel) {
        paywallMeterOverlay?.let {
            for (holder in webViewHolders) {
                val article = holder.article ?: continue
                it.adjustViewsForPaywall(model, holder.containerView, article)
            }
        }
    }

    /**
     * Returns the wrapper of the first active holder whose publisher id matches the article at the
     * index, or null for an out-of-range index, a slot ad or no matching holder.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? {
        fragmentArticles.entries.apply {
            if (isEmpty()) return null
            if (index !in indices) return null

            val entry = get(index)
            if (entry !is NewsArticleFragmentArticles.SwiperEntry.Article) return null

            val webViewHolder = webViewHolders.firstOrNull { webViewHolder ->
                webViewHolder.publisherId == entry.article.publisherId
            }

            return webViewHolder?.mraidWebViewWrapper
        }
    }

    override fun onDidRemovePage(container: View, index: Int) {
        // Only containers tagged as article holders are recycled; the ad notification below runs
        // for every removed index.
        if (container.tag == R.id.news_article_holder) {
            val holder = getHolderForView(container)

            if (holder != null) {
                webViewHolders.remove(holder)
                articleLoadJobs.remove(holder)?.cancel()
                // The holder is reset before it enters the recycle list, and its pending fetch is
                // cancelled first.
                holder.prepareForReuse()
                recycledWebViewHolders.add(holder)

                getLoginStateProvider()?.removeLoginStateListener(holder)
            }
        }

        adViews[index] ?.didDisappear()
    }

    override fun setListener(listener: Swiper.DataSource.Listener) {
        dataSourceListener = listener
    }

    /**
     * Reserves flights for slot ads in the window from the current page to ten pages ahead, and
     * removes slot entries that get no flight.
     */
    fun updateAds() {
        val pageIndex = currentPageIndex ?: return
        var adjustment = 0
        fragmentArticles.entries.forEachIndexed { entryIndex, entry ->
            val contentIndex = entryIndex - adjustment
            val diff = contentIndex - pageIndex
            if (diff in 0..10 && entry is NewsArticleFragmentArticles.SwiperEntry.SlotAd)
            {
                // A flight is requested only once per content index; an already reserved flight is
                // kept.
                if (adFlights[contentIndex] == null) {
                    val flight = (entry as? NewsArticleFragmentArticles.SwiperEntry.SlotAd)?.let { adEntry ->
                        adManager.nextFlightForSlot(adEntry.slotName)
                    }
                    if (flight != null) {
                        adFlights[contentIndex] = flight
                    } else {
                        // Counting the removal makes the indexes of later entries in this pass
                        // refer to positions after the removal.
                        adjustment += 1
                        fragmentArticles.removeEntry(contentIndex)
                    }
                }
            }
        }
    }
}
