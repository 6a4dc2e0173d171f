/*
 * Drives a news section front: display metrics, the current feed and update flags are combined
 * into a layout request for the feed styling controller, and the layout output that comes back is
 * drawn as rows that scroll sideways. Rows are built only when needed: a row gets a row scroll
 * controller when its frame meets the scroll viewport plus a margin, and controllers that leave
 * the viewport go back into a pool. Each layout output replaces the item grid, rebuilds the
 * visible rows and the sticky container, and then publishes the visible item indexes after a
 * debounce. A sticky item is shown by a nested instance of this class in sticky-only mode, and
 * onDestroyView must be called to clear subscriptions and cancel the collecting jobs.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiHelpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.utils.HandlerExtensionsKt
import fi.selbenix.common.utils.LetsKt
import fi.selbenix.common.utils.currentLooperHandler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.SectionFrontBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.PositionedArticle
import fi.selbenix.maggio.library.n3k.SDKBlueConic
import fi.selbenix.maggio.library.n3k.SDKIntegrations
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.Sticky
import fi.selbenix.maggio.library.n3k.UserIsSignedInProvider
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Serves as the delegate for every row scroll controller, supplying frames, views and backgrounds
 * by that controller's row index. As the pull-to-refresh listener it only forwards the request to
 * requestFeedRefreshObservable; the caller must end the spinner with cancelRefreshing or a new
 * view model.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private var section: String,
    private val groupId: String?,
    private val id: String,
    view: View,
    private var contentView: TouchInterceptorFrameLayout?,
    private val feedUrl: String?,
    private val feedProvider: NewsFeedProviderImpl? = null,
    private val dynamicContent: Boolean = false,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: SectionFrontBannerAdViewProvider?,
    private val stickyOnly: Boolean = false,
    private val scope: CoroutineScope,
) : News3000RowScrollViewController.News3000RowScrollViewControllerDelegate,
    SwipeRefreshLayout.OnRefreshListener, ContainerVisibilityListener {

    /**
     * The layout result, indexed as [row][item]; a NewsListIndex addresses it by its row and item.
     * In sticky-only mode it holds at most one row, which contains only the sticky item.
     */
    private var positionedItems: List<List<ListPositionedItem>> = emptyList()
    /**
     * Item frames for each row, in list coordinates, rebuilt by reloadItems. The row delegate
     * methods index into it by rowIndex, so a row index must stay below its size.
     */
    private var frames: List<List<LayoutRect>> = emptyList()
    private var feed: NewsFeed? = null
    /**
     * Union of each row's item frames, in the same order as frames; an empty row gets
     * LayoutRect.zero so that the indexes still line up. Used for the visibility test and for tap
     * hit-testing.
     */
    private var rowFrames: List<LayoutRect> = emptyList()
    @SuppressLint("UseSparseArrays")
    private val rowViewControllers: MutableMap<Int, News3000RowScrollViewController> = mutableMapOf()
    /**
     * Detached row controllers kept for reuse; dequeueRowScroller takes from the end of this list
     * before creating a new one.
     */
    private val unusedRowViewControllers: MutableList<News3000RowScrollViewController> = mutableListOf()
    var view: View? = view
        private set
    /**
     * The last input passed to load, kept so that loadCurrent can run the same layout again with
     * force.
     */
    private var sourceData: N3KSourceData? = null
    private val disposeBag = CompositeDisposable()
    private val scopeJobs = mutableListOf<Job>()

    /**
     * Emits when a tapped article has an external browser URL; the article is then not opened in
     * the app.
     */
    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    val externalUrlOpenObservable: Observable<URL>
        get() = externalUrlOpenPublisher

    /**
     * Emits on each pull-to-refresh gesture.
     */
    private val requestFeedRefreshPublisher = PublishSubject.create<Unit>()
    val requestFeedRefreshObservable: Observable<Unit>
        get() = requestFeedRefreshPublisher

    /**
     * The three subjects below feed combineLatest, so no layout pass happens until each has
     * emitted at least once. Display info and update parameters are pushed during init; the feed
     * arrives only through onFeedUpdated.
     */
    private val displayInfoPublishSubject = PublishSubject.create<DisplayInfo>()
    private val newsFeedPublishSubject = PublishSubject.create<NewsFeed>()
    private val updatePublishSubject = PublishSubject.create<UpdateParameters>()
    /**
     * Display info and feeds are pushed onto the subjects from this pool. The combined stream is
     * moved back to the UI scheduler before load runs.
     */
    private val cpuPoolExecutor = ExecutorPool.INSTANCE.cpuPoolExecutor
    /**
     * Main-looper handler used to delay image precaching by 2000 ms.
     */
    private val delayHandler = Handler(Looper.getMainLooper())

    private val assetPackHolder = Provider.static.assetPackProvider
    /**
     * Looked up again by id on every read, so it can become null once the provider is gone. init
     * copies it into a local so that the same instance is subscribed to and used to build
     * layoutViewProvider.
     */
    private val feedStylingController: FeedStylingController?
        get() = Provider.async?.feedStylingControllerProvider?.getFeedStylingController(id)
    private val feedStylingControllerProvider: FeedStylingControllerProvider? get() = Provider.async?.feedStylingControllerProvider
    private val layoutSpec: LayoutSpecification? get() = Provider.async?.layoutSpecProvider?.layoutSpec
    private var layoutViewProvider: News3000LayoutViewProvider? = null

    /**
     * Builds a layout pass whenever any of the three subjects emits, once all three have emitted.
     * layoutSpec is read at combine time and is not observed; while it is null, flatMapMaybe
     * yields Maybe.never, which drops that pass. Only a later emission from one of the subjects
     * retries it.
     */
    private val combinedNewsObservable = Observable
        .combineLatest(
            displayInfoPublishSubject,
            newsFeedPublishSubject,
            updatePublishSubject
        ) { info: DisplayInfo, feed: NewsFeed, parameters: UpdateParameters -> LayoutPassSpecification(
            displayInfo = info,
            feed = feed,
            layoutSpec = this.layoutSpec,
            updateParameters = parameters
        )
        }.flatMapMaybe { passSpecification ->
            val layoutSpec = passSpecification.layoutSpec ?: return@flatMapMaybe Maybe.never<N3KSourceData>()
            val info = passSpecification.displayInfo
            Maybe.just(N3KSourceData(
                rect = info.rect,
                density = info.density,
                textScale = info.textScale,
                feed = passSpecification.feed,
                news3000Config = layoutSpec,
                updateParams = passSpecification.updateParameters
            ))
        }

    /**
     * Scratch Rect reused by visibleRowsWithExtraHeightRatio, so a scroll event does not allocate
     * one Rect per row.
     */
    private val rowFrame = Rect()

    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(activity)

    // for fetching items only for a specific range of rows
    private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
    /**
     * Receives the articles at the debounced visible indexes, at the end of the pipeline set up in
     * init.
     */
    private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()

    /**
     * Emits the set of visible row/item indexes after the 300 ms debounce.
     */
    private val visibleNewsIndexPublisher = PublishSubject.create<Set<NewsListIndex>>()
    val visibleNewsIndexesObservable: Observable<Set<NewsListIndex>>
        get() = visibleNewsIndexPublisher

    /**
     * These views stay null in sticky-only mode and become null after onDestroyView, so every use
     * of them is null-safe.
     */
    private var scrollView: NestedScrollView? = null
    private var progressBar: ProgressBar? = null
    private var loadingFailedView: TextView? = null
    private var newsListContainer: SwipeRefreshLayout? = null

    // The sticky item is shown by a nested sticky-only ListController that uses the sticky
    // container's content view as its contentView. The item's slot decides whether the
    // container is placed at the top or at the bottom.
    private var stickyViewContainer: FrameLayout? = null
    /**
     * The nested sticky-only instance; it shares id, scope and the ad provider with this one.
     */
    private var stickyListController: News3000ListController? = null
    private var stickyItem: ListPositionedItem? = null

    /**
     * Created once from the initial screen size; onConfigurationChanged updates its screen size
     * later.
     */
    private val urlMaker: News3000ImageURLMaker
    private var imageCacher: News3000ImageCacher? = null

    /**
     * The order of steps matters: the row views and the URL maker must exist before the styling
     * controller subscriptions can deliver output, and the update subject is seeded last.
     */
    init {
        // Sticky-only instances look up no views, so scrollView is null and the visibility test
        // always returns row 0.
        if (!stickyOnly) {
            scrollView = view.findViewById(R.id.m_n3k_content_scroll_view)
            progressBar = view.findViewById(R.id.m_news_progressbar)
            loadingFailedView = view.findViewById(R.id.m_news_loading_failed)
            newsListContainer = view.findViewById(R.id.m_news_list_refresh_container)
            stickyViewContainer = view.findViewById(R.id.m_sticky_view_container)
        }

        // this.view has already been set from the constructor here, so a null result could only
        // come from missing resources or display metrics.
        val initialDisplayInfo = displayInfo(view.resources.configuration)!!
        // Hands the banner ad views to the styling controller before the first load.
        feedStylingController?.adStorage = bannerAdViewProvider?.bannerAdViews
        urlMaker = News3000ImageURLMaker(screenSize = initialDisplayInfo.screenSize, screenScale = screenScale)

        // When precacheImages is false, imageCacher stays null and the delayed caching below does
        // nothing.
        if (precacheImages) {
            imageCacher = News3000ImageCacher(urlMaker) {
                CoilCacheWarmer.precacheImages(activity, it)
            }
        }

        // Local copy, so the getter is not called again and every subscription below binds the
        // same controller.
        val feedStylingController = this.feedStylingController
        if (feedStylingController != null) {
            layoutViewProvider = layoutViewProvider(feedStylingController = feedStylingController)
            // distinctUntilChanged stops a repeated, identical set of saved articles from forcing
            // another layout.
            feedStylingController.driverFactory.savedArticles.currentArticles.distinctUntilChanged().subscribeBy(onNext = {
                // Handles article saving and removing
                updatePublishSubject.onNext(UpdateParameters.makeForce())
            }).disposeIn(disposeBag)

            // Caching is postDelayed by 2000 ms on the main looper; it checks imageCacher when it
            // runs, not when it is posted.
            feedStylingController.imagesObservable.subscribeBy(onNext = {
                delayHandler.postDelayed({ imageCacher?.cacheImages(it) }, 2000)
            }).disposeIn(disposeBag)

            // When the styling controller skips layout, only the loading state is cleared, using
            // the current feed; the rows are left as they are.
            feedStylingController.skipLayoutObservable.subscribeBy(onNext = {
                setViewModel(ViewModel.newLoadedViewModel(feed))
            }).disposeIn(disposeBag)

            // Each layout output replaces positionedItems and rebuilds the views; the job is kept
            // so that onDestroyView can cancel it.
            feedStylingController
                .layoutOutput
                .onEach { layoutOutput ->
                    positionedItems = if (stickyOnly) {
                        layoutOutput.stickyItem?.let { listOf(listOf(it)) } ?: emptyList()
                    } else {
                        stickyItem = layoutOutput.stickyItem
                        layoutOutput.positionedItems
                    }
                    // The background color applies only when the output carries one; otherwise the
                    // current color stays.
                    layoutOutput.backgroundColor?.let {
                        setBackgroundColor(it.colorForCurrentTheme(this.contentView?.context))
                    }
                    layoutViewProvider?.updateWithLayoutOutput(layoutOutput)
                    // reload runs after updateWithLayoutOutput, because reloadItems reads its
                    // frames from layoutViewProvider.
                    reload()
                }
                .launchIn(scope)
                .also { scopeJobs.add(it) }

            // Every change reported by accessedStateChanges re-runs the last load with force;
            // nothing happens if load has not run yet.
            @Suppress("OPT_IN_USAGE")
            feedStylingController
                .layoutOutput
                .accessedStateChanges()
                .onEach {
                    loadCurrent()
                }
                .launchIn(scope)
                .also { scopeJobs.add(it) }
        }

        contentView?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(contentView?.context))
        // Diffs the rows that should be visible against the attached rows. For example, attached
        // {2,3,4} and visible {3,4,5} recycle row 2 and display row 5.
        scrollView?.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            val newVisibleRows = getVisibleRows().toSet()
            val currentVisibleRows = rowViewControllers.keys
            val rowsToRecycle = currentVisibleRows.subtract(newVisibleRows)
            val rowsToDisplay = newVisibleRows.subtract(currentVisibleRows)
            recycleRowScrollers(rowsToRecycle)
            for (newIndex in rowsToDisplay) {
                displayRowScroller(newIndex)
            }
            // Visible indexes are published only when the set of attached rows changed; scrolling
            // inside the same rows does not publish.
            val didChange = rowsToRecycle.isNotEmpty() || rowsToDisplay.isNotEmpty()
            if (didChange) {
                postVisibleIndexesAfterVisibleRowsChanged()
            }
        }
        newsListContainer?.setOnRefreshListener(this)

        // The tap handler returns true only when tapAction handled the event.
        contentView?.isClickable = true
        contentView?.tapHandler = { event: MotionEvent ->
            tapAction(event) != SelectionItemAction.NOT_HANDLED
        }
        // Rows are rebuilt when the previous width or height was 0, which is the first real
        // measurement; before it, the visibility test sees a zero-sized viewport and attaches
        // nothing.
        scrollView?.addOnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, oldRight: Int, oldBottom: Int ->
            if (oldRight == 0 || oldBottom == 0) reloadItems()
        }

        // Output from a disabled layout specification is ignored. A section given as an http URL
        // is replaced by the feed's section name, which is then used for navigation sources.
        combinedNewsObservable.observeOn(UiScheduler.INSTANCE.scheduler).subscribeBy(onNext = { data ->
            if (!data.news3000Config.enable) return@subscribeBy
            if (this.section.startsWith("http")) {
                this.section = data.feed.section?.name ?: this.section
            }
            load(data)
        }).disposeIn(disposeBag)

        this.feedStylingController?.setNewViewInfo(ViewInfo(view.context.colorMode, initialDisplayInfo.density, initialDisplayInfo.rect))
        // Publishing the initial display info from the CPU pool keeps the combine and map steps
        // off the UI thread until observeOn.
        cpuPoolExecutor.execute { displayInfoPublishSubject.onNext(initialDisplayInfo) }

        // Debounced by 300 ms, so a fast scroll publishes only its final row set. The rows are
        // then turned into item indexes through the row controllers, and the indexes into
        // articles.
        visibleIndexesOnScrollingChangedPublisher
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(UiScheduler.INSTANCE.scheduler)
            .distinctUntilChanged()
            .map(this::visibleIndexesOnRows)
            .doOnNext { visibleNewsIndexPublisher.onNext(it) }
            .map(this::articlesForIndexes)
            .subscribe(visibleNewsArticlesPublisher)

        // combineLatest keeps the latest update parameters. A feed or display pass that arrives
        // before the posted makeNone runs is therefore laid out with force and ad invalidation;
        // later passes use the no-op parameters unless makeForce is pushed.
        updatePublishSubject.onNext(UpdateParameters.makeInvalidateAds())
        HandlerExtensionsKt.postDelayed(currentLooperHandler(), 0) {
            updatePublishSubject.onNext(UpdateParameters.makeNone())
        }
        loadingFailedView?.text = activity.getString(R.string.ui_news_loading_failed_text)
    }

    /**
     * Throws when the row or item is out of range for the current layout.
     */
    fun positionedItemAtIndex(index: NewsListIndex) = positionedItems[index.row][index.item]

    /**
     * The progress bar is always hidden; the swipe-refresh spinner stands in for both the progress
     * and the refreshing state.
     */
    fun setViewModel(model: ViewModel) {
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (model.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer?.isRefreshing = model.isProgressBarVisible || model.isRefreshing
    }

    /**
     * The order matters: rows first, then the sticky view, then index publishing, which reads the
     * rowFrames just rebuilt.
     */
    private fun reload() {
        reloadItems()
        updateStickyView()
        postVisibleIndexesAfterVisibleRowsChanged()
    }

    /**
     * Must run on the main thread. After onDestroyView, contentView is null and this does nothing.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()
        if (contentView == null) return

        // Every attached row is recycled first, because the new frames may change how many rows
        // there are and where they sit.
        removeAllViews()
        val itemFrames = layoutViewProvider?.itemFrames() ?: emptyList()
        frames = itemFrames
        // A row with items spanning y 0–100 and y 50–200 gets a row frame spanning y 0–200.
        rowFrames = itemFrames.map { if (it.isEmpty()) LayoutRect.zero else it.reduce { acc, n -> acc.union(n) } }

        if (rowFrames!!.isNotEmpty()) {
            val mergedRowFrames = rowFrames!!.reduce { acc, n -> acc.union(n) } ?: return
            // The content height is the lowest row edge converted to pixels, so the scroll range
            // covers every row even though only the visible rows are attached.
            contentView!!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mergedRowFrames.maxY.dpToPixels().toInt())

            for (rowIndex in getVisibleRows()) displayRowScroller(rowIndex)
        }
    }

    /**
     * Sticky-only instances never host a sticky child, which prevents nesting.
     */
    private fun updateStickyView() {
        if (stickyOnly) return

        val tuple = LetsKt.allLetTuple<View, FrameLayout, PositionedArticle, Sticky>(view, stickyViewContainer, stickyItem?.article, stickyItem?.article?.sticky)
        // When allLetTuple gives null, the nested controller is torn down, the sticky content is
        // cleared and the container is hidden.
        if (tuple == null) {
            stickyListController?.viewDidDisappear()
            stickyListController?.onDestroyView()
            stickyListController = null
            stickyViewContainer?.findViewById<ViewGroup>(R.id.m_sticky_content_view)?.removeAllViews()
            stickyViewContainer?.visibility = View.GONE
            return
        }

        val (rootView, container, article, sticky) = tuple
        // The slot decides whether the container is placed at the top or the bottom of the parent
        // frame.
        val slotGravity = when (sticky.slot) {
            Sticky.Slot.TOP -> Gravity.TOP
            Sticky.Slot.BOTTOM -> Gravity.BOTTOM
        }
        container.visibility = View.VISIBLE
        // Full width, with the height taken from the sticky article's frame converted to pixels.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            article.positionedItem.frame.height.dpToPixels().toInt()
        )
        params.gravity = slotGravity
        container.layoutParams = params

        // The child is created only once. Later calls only resize and reposition the container,
        // and feed changes reach the child through onFeedUpdated.
        if (stickyListController == null) {
            stickyListController = News3000ListController(
                activity,
                userProfile,
                feedConfiguration,
                section,
                groupId,
                id,
                rootView,
                container.findViewById(R.id.m_sticky_content_view),
                feedUrl,
                feedProvider,
                dynamicContent,
                bannerAdViewProvider = bannerAdViewProvider,
                stickyOnly = true,
                scope = scope,
            )
            // The child starts with the current feed right away, since it would otherwise wait for
            // the next feed change.
            stickyListController?.viewDidAppear()
            stickyListController?.onFeedUpdated(feed)
            stickyListController?.reload()
        }
    }

    /**
     * The keys are copied into an array first, because recycleRowScroller removes entries from the
     * map during the loop.
     */
    private fun removeAllViews() {
        val toDispose = rowViewControllers.keys.toIntArray()
        for (key in toDispose) recycleRowScroller(key)
    }

    /**
     * Forwards the disappearance to every ContainerVisibilityAwareView in the view hierarchy.
     */
    override fun onContainerDisappeared() {
        UiHelpers.iterateViewHierarchy(view) {
            if (it is ContainerVisibilityAwareView) {
                it.onContainerDisappear()
            }
        }
    }

    /**
     * Forwards the appearance to every ContainerVisibilityAwareView in the view hierarchy.
     */
    override fun onContainerAppeared() {
        UiHelpers.iterateViewHierarchy(view) {
            if (it is ContainerVisibilityAwareView) {
                it.onContainerAppear()
            }
        }
    }


    /**
     * Forwarded to the sticky child as well, so its items get the same visibility callbacks.
     */
    fun viewDidAppear() {
        layoutViewProvider?.viewDidAppear()
        stickyListController?.viewDidAppear()
    }

    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
        stickyListController?.viewDidDisappear()
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    /**
     * Views and the sticky child are released, and the Rx subscriptions cleared. The styling
     * controller for this id is invalidated only for dynamic content, and not by a sticky-only
     * child, which shares the id.
     */
    fun onDestroyView() {
        scrollView = null
        contentView = null
        progressBar = null
        loadingFailedView = null
        stickyViewContainer = null
        newsListContainer = null
        layoutViewProvider?.dispose()
        layoutViewProvider = null
        view = null
        stickyListController?.onDestroyView()
        stickyListController = null
        disposeBag.clear()
        // Cancelling the flow jobs stops layout output from arriving after the views were
        // released.
        scopeJobs.forEach { it.cancel() }
        scopeJobs.clear()
        if (dynamicContent && !stickyOnly) {
            feedStylingControllerProvider?.invalidateFeedStylingController(id)
        }
    }

    /**
     * The loading state is always cleared. The feed is pushed only when it is non-null and not
     * equal to the current one, so passing the same feed again starts no new layout.
     */
    fun onFeedUpdated(feed: NewsFeed?)  {
        setViewModel(ViewModel.newLoadedViewModel(feed))

        val oldFeed = this.feed
        if (feed != null && (oldFeed == null || oldFeed != feed)) {
            this.feed = feed
            // Pushed from the CPU pool, like the display info.
            cpuPoolExecutor.execute { newsFeedPublishSubject.onNext(feed) }
            feed.bannerAds?.let {
                bannerAdViewProvider?.preloadAds(it.toList())
            }
            stickyListController?.onFeedUpdated(feed)
        }
    }

    /**
     * Adds a 10% viewport margin, so rows are attached slightly before they scroll into view.
     */
    private fun getVisibleRows(): List<Int> = visibleRowsWithExtraHeightRatio(0.1)

    private fun visibleRowsWithExtraHeightRatio(extraRowHeightInfluenceRatio: Double): List<Int> {
        // Without a scroll view, a sticky-only instance always shows its single row 0, and any
        // other instance shows none.
        val scrollView = this.scrollView ?: return if (stickyOnly) listOf(0) else listOf()
        val scrollableWidth = scrollView.measuredWidth
        val scrollableHeight = scrollView.measuredHeight
        val scrollOffset = scrollView.scrollY
        // Scrollable height should be measured from top up to bottom, but we add some sensitivity for scrolling cushion
        val scrollableHeightInfluence = (scrollableHeight * extraRowHeightInfluenceRatio).toInt()
        // For a height of 1000 px, scrollY 500 and a ratio of 0.1, the margin is 100, so rows
        // meeting y 400–1700 count. The margin below is twice the margin above. Rect.intersects
        // needs a real overlap, so a row that only touches the edge is left out.
        val scrollableRect = Rect(0, scrollOffset - scrollableHeightInfluence, scrollableWidth, scrollOffset + scrollableHeight + scrollableHeightInfluence * 2)

        val indexes = mutableListOf<Int>()
        rowFrames.forEachIndexed { index, layoutRect: LayoutRect ->
            layoutRect.toAndroidRectInPixels(rowFrame)
            if (scrollableRect.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) indexes.add(index)
        }
        return indexes
    }

    /**
     * Does nothing once the view is released, or when dequeueRowScroller returns null.
     */
    private fun displayRowScroller(rowIndex: Int) {
        val view = this.view ?: return
        val frames = frames[rowIndex]
        val scrollViewController = dequeueRowScroller()
        if (scrollViewController != null) {
            scrollViewController.setRowData(frames, rowIndex)
            // The delegate is held weakly, so pooled row controllers do not keep this controller
            // alive.
            scrollViewController.setDelegate(WeakReference(this))
            rowViewControllers[rowIndex] = scrollViewController
            scrollViewController.setScrollingEnabled(shouldEnableScrolling(rowIndex))
            // A pooled controller may still be attached, so it is removed from its parent before
            // being added to contentView.
            scrollViewController.removeFromParent()
            addChild(scrollViewController)

            // Puts the row at its list y, using the full view width converted from pixels to
            // points and the row's own height.
            scrollViewController.scrollView.setFrame(0.0, rowFrames!![rowIndex].y, view.width.toDouble().pxToPoints(), rowFrames!![rowIndex].height)
            scrollViewController.reloadItems()
        }
    }

    private fun addChild(scrollViewController: News3000RowScrollViewController) {
        contentView?.addView(scrollViewController.scrollView)
    }

    /**
     * Returns null only when the pool is empty and there is no view or context to create a new
     * controller.
     */
    private fun dequeueRowScroller(): News3000RowScrollViewController? {
        return unusedRowViewControllers.removeLastOrNull()
            ?: view?.context?.let { News3000RowScrollViewController(it) }
    }

    /**
     * An index with no attached controller is logged and skipped; otherwise the controller is
     * detached, reset and moved to the pool.
     */
    private fun recycleRowScroller(index: Int) {
        val scroller = rowViewControllers!![index]
        if (scroller == null) {
            Log.error("No scroller found at $index")
            return
        }
        scroller.removeFromParent()
        scroller.prepareForReuse()
        rowViewControllers.remove(index)
        unusedRowViewControllers.add(scroller)
    }

    private fun recycleRowScrollers(indexes: Set<Int>) {
        indexes.forEach(this::recycleRowScroller)
    }

    /**
     * The back reference is weak, so the tap handlers do not keep this controller alive; once it
     * is gone, article taps report false.
     */
    private fun layoutViewProvider(feedStylingController: FeedStylingController): News3000LayoutViewProvider {
        val backReference = WeakReference(this)
        return News3000LayoutViewProvider(
            activity,
            urlMaker,
            feedStylingController,
            articleTapHandler = { article ->
                backReference.get()?.onArticleClick(article) ?: false
            },
            urlTapHandler = { url ->
                val opener = Provider.universalLinkOpener.value
                opener?.let {
                    Log.info("Trying to open URL from front section item: $url")
                    it.tryToOpenUniversalLink(
                        url,
                        NavigationSource.SectionFront(section),
                        null,
                    ) {}
                } ?: SelectionItemAction.NOT_HANDLED
            },
            bannerAdViewProvider = bannerAdViewProvider,
            scope = scope,
            stickyOnly = stickyOnly,
        )
    }

    /**
     * Rows that have no attached controller contribute no indexes.
     */
    private fun visibleIndexesOnRows(indexes: Set<Int>): Set<NewsListIndex> {
        return indexes
            .flatMap {
                row ->
                val itemIndexes = rowViewControllers[row]?.visibleIndexes ?: listOf()
                itemIndexes.map { NewsListIndex(row, it) }
            }.toSet()
    }

    /**
     * Indexes outside the current grid are skipped, as are items that do not resolve to an
     * article.
     */
    private fun articlesForIndexes(indexes: Collection<NewsListIndex>): List<NewsArticle> {
        return indexes
            .mapNotNull { positionedItems.getOrNull(it.row)?.getOrNull(it.item) }
            .mapNotNull { it.article?.articleItem?.articleInfo?.article }
    }

    override fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView? {
        return layoutViewProvider?.viewAt(NewsListIndex(controller.rowIndex, index))
    }

    override fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect> {
        return frames[controller.rowIndex]
    }

    /**
     * A row's scroll background is taken from its first item.
     */
    override fun scrollableBackground(controller: News3000RowScrollViewController): Int? {
        return layoutViewProvider?.scrollableBackground(NewsListIndex(controller.rowIndex, 0))
    }

    override fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController) {
        layoutViewProvider?.releaseView(view)
    }

    /**
     * Only ACTION_UP is handled. The event coordinates, in content-view pixels, are matched
     * against the row frames converted to pixels, and the first row containing the point wins.
     */
    private fun tapAction(event: MotionEvent?): SelectionItemAction {
        val event = event ?: return SelectionItemAction.NOT_HANDLED
        if (event.action != MotionEvent.ACTION_UP) return SelectionItemAction.NOT_HANDLED

        val x = event.x
        val y = event.y
        val row = rowFrames.indexOfFirst {
            it.toAndroidRectInPixels().contains(x.toInt(), y.toInt())
        }
        if (row == -1) return SelectionItemAction.NOT_HANDLED

        val scroller = rowViewControllers[row]
        scroller ?: return SelectionItemAction.NOT_HANDLED
        // The tap is converted to points and passed to moving together with the row's horizontal
        // scroll offset in points, so that it can be matched against item frames in the row's
        // scrolled content.
        val tappedPoint = MutableLayoutPoint(x.pxToPoints(), y.pxToPoints()).moving(scroller.scrollView.scrollX.toDouble().pxToPoints(), 0.0)
        val layoutViewProvider = this.layoutViewProvider
        if (layoutViewProvider != null) {
            // NOT_HANDLED when the provider returns null, so the content view does not consume the
            // tap.
            return layoutViewProvider.didSelectItem(tappedPoint, this) ?: return SelectionItemAction.NOT_HANDLED
        } else {
            return SelectionItemAction.NOT_HANDLED
        }
    }

    private fun load(sourceData: N3KSourceData) {
        // Stored before the early returns, so loadCurrent can retry with the same input once the
        // asset access, items or view become available.
        this.sourceData = sourceData
        val assetAccess = assetPackHolder.getCachingAssetAccess() ?: return
        val items = sourceData.feed.items ?: return
        val view = this.view ?: return

        if (sourceData.updateParams.invalidateAds) {
            bannerAdViewProvider?.invalidateWithoutResizeCallbacks()
        }

        // A feed without a content hash gets a random UUID, so each such load uses a new layout
        // hash.
        val contentHash = sourceData.feed.contentHash ?: UUID.randomUUID().toString()
        val sdkIntegrations = SDKIntegrations(SDKBlueConic.create(activity))
        feedStylingController?.load(
            items = items,
            layoutHash = contentHash,
            section = sourceData.feed.section,
            specification = sourceData.news3000Config,
            driverAccess = assetAccess,
            windowWidth = sourceData.rect.width,
            viewInfo = ViewInfo(view.context.colorMode, sourceData.density, sourceData.rect),
            force = sourceData.updateParams.force,
            globalProperties = mapOf("feedURL" to (feedUrl ?: "")),
            userIsSignedInProvider = UserIsSignedInProvider.make(Provider.async?.loginStateProvider),
            integrations = sdkIntegrations,
        )
    }

    /**
     * Repeats the last input with makeForce parameters, dropping any pending ad invalidation; does
     * nothing before the first load.
     */
    private fun loadCurrent() {
        val sourceData = this.sourceData ?: return
        load(
            N3KSourceData(
                sourceData.rect,
                sourceData.density,
                sourceData.textScale,
                sourceData.feed,
                sourceData.news3000Config,
                updateParams = UpdateParameters.makeForce()
            )
        )
    }

    fun setBackgroundColor(color: Int) {
        this.contentView?.setBackgroundColor(color)
    }

    /**
     * The URL maker and view info are updated before the display info is pushed. The new combined
     * pass then lays out with the latest feed and update parameters.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val displayInfo = displayInfo(newConfig)
        val view = this.view
        if (displayInfo != null && view != null) {
            urlMaker.updateScreenSize(displayInfo.screenSize)

            feedStylingController?.setNewViewInfo(
                ViewInfo(view.context.colorMode, displayInfo.density, displayInfo.rect)
            )
            displayInfoPublishSubject.onNext(displayInfo)
        }
    }

    override fun onRefresh() {
        requestFeedRefreshPublisher.onNext(Unit)
    }

    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    /**
     * Checks in order: an external URL goes to externalUrlOpenObservable, then a custom opener
     * runs, and otherwise the article fragment is pushed.
     */
    private fun onArticleClick(article: NewsArticle): Boolean {
        article.externalBrowserUrl?.let {
            externalUrlOpenPublisher.onNext(it)
            return true
        }

        articleOpener?.let {
            it.invoke(article)

            return true
        }

        // The article fragment gets the feed provider as dynamic content only when dynamicContent
        // is set and a provider was given.
        val dynamicContent = if (this.dynamicContent) feedProvider?.let { NewsArticleFragment.DynamicFeedContent(it) } else null

        return NewsArticleFragmentFactory.pushNewsArticleFragment(
            userProfile,
            feedConfiguration.articlesDisplayConfiguration,
            NavigationSource.SectionFront(section),
            article,
            groupId,
            forcedBackTitle = forcedBackTitle,
            content = dynamicContent,
        )
    }

    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        // Uses no margin, so only rows that really meet the viewport are reported, unlike
        // getVisibleRows, which attaches rows ahead of time.
        val visibleRows = visibleRowsWithExtraHeightRatio(0.0).toSet()
        visibleIndexesOnScrollingChangedPublisher.onNext(visibleRows)
    }

    /**
     * Everything load needs for one layout request; rect is in dp.
     */
    data class N3KSourceData(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val feed: NewsFeed,
        val news3000Config: LayoutSpecification,
        val updateParams: UpdateParameters,
    )
    /**
     * layoutSpec stays nullable here; a pass without one is dropped before an N3KSourceData is
     * built.
     */
    data class LayoutPassSpecification(
        val displayInfo: DisplayInfo,
        val feed: NewsFeed,
        val layoutSpec: LayoutSpecification?,
        val updateParameters: UpdateParameters
    )
    /**
     * rect is in dp starting at the origin; screenSize is the same area in pixels.
     */
    data class DisplayInfo(val rect: LayoutRect, val density: Double, val textScale: Double, val screenSize: Size)

    /**
     * The private constructor allows only three cases: force, force with ad invalidation, or
     * neither.
     */
    class UpdateParameters private constructor(val force: Boolean, val invalidateAds: Boolean) {
        companion object {
            fun makeForce(): UpdateParameters {
                return UpdateParameters(true, false)
            }

            fun makeInvalidateAds(): UpdateParameters {
                return UpdateParameters(true, true)
            }

            fun makeNone(): UpdateParameters {
                return UpdateParameters(false, false)
            }
        }
    }

    /**
     * false when there is no layout view provider, for example in an instance without a styling
     * controller.
     */
    fun shouldEnableScrolling(rowIndex: Int) = layoutViewProvider?.shouldEnableScrolling(rowIndex) ?: false

    /**
     * Returns null once the view is released. For screenWidthDp 400 at density 2.75, the screen
     * width is 1100 px; scaledDensity 3.3 gives a textScale of 3.3 / 2.75 = 1.2.
     */
    private fun displayInfo(configuration: Configuration): DisplayInfo? {
        val view = this.view ?: return null
        val resources = view.resources ?: return null
        val displayMetrics = resources.displayMetrics ?: return null

        val effectiveHeight = configuration.screenHeightDp
        val effectiveWidth = configuration.screenWidthDp

        val density = displayMetrics.density
        val scaledDensity = displayMetrics.scaledDensity

        val widthDp = effectiveWidth.toDouble()
        val heightDp = effectiveHeight.toDouble()

        val textScale = scaledDensity / density
        val screenRect = LayoutRect(0.0, 0.0, widthDp, heightDp)
        val screenSize = Size(widthDp * density, heightDp * density)
        return DisplayInfo(screenRect, density.toDouble(), textScale.toDouble(), screenSize)
    }
}

/**
 * The frames moved up so that the topmost starts at y 0: a row's item frames, which are in list
 * coordinates, in the coordinates of the row's own view.
 */
fun normalizeYOrigin(frames: List<LayoutRect>): List<LayoutRect> {
    // Frames at y 120 and 180 become 0 and 60; an empty list is returned unchanged.
    val minY = frames.minOfOrNull { it.y } ?: return frames
    return frames.map { it.copy(y = it.y - minY) }
}
