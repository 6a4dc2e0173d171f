/*
 * Lays out a news feed on one background thread and publishes the result through an image stream
 * and a layout flow. A load call records a Source of feed hash, view info and saved article ids,
 * and skips work when that Source is unchanged unless forced. Otherwise it builds a driver,
 * processes the items into rows, resizes banner ads and shifts everything below them, then caches
 * and emits the output. changeItemHeight later edits that cached output in place on the same
 * executor and re-emits it. setNewViewInfo clears both streams when the view info differs from the
 * last loaded Source.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.SectionFrontBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

import java.util.concurrent.Executors

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class FeedStylingController(val driverFactory: DriverFactory) {
    /**
     * Optional. When null, ad resizing is skipped and banner ads keep the height the driver gave
     * them.
     */
    var adStorage: SectionFrontBannerAdStorage? = null
    /**
     * Single thread, so loads and height changes run one at a time in submission order and all
     * touch source and layoutOutputCache from that one thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A BehaviorSubject, so a new subscriber gets the most recent image list straight away.
     */
    private val imagesSubject: BehaviorSubject<List<DisplayItem.Image>> = BehaviorSubject.create()
    val imagesObservable: Observable<List<DisplayItem.Image>>
        get() = imagesSubject
    private val log = StylingLog()
    /**
     * Fires when a load finds its Source unchanged, so callers know no new layout will arrive.
     */
    private val skipLayoutSubject = PublishSubject.create<Unit>()
    val skipLayoutObservable: Observable<Unit>
        get() = skipLayoutSubject

    /**
     * Wraps the optional section in FeedSectionInfo and passes every other argument through to the
     * main load.
     */
    fun load(items: List<NewsItem>, layoutHash: String, section: NewsFeedSection?, specification: LayoutSpecification, driverAccess: AssetAccess, windowWidth: Double, viewInfo: ViewInfo, force: Boolean, globalProperties: Map<String, Any?>? = null, userIsSignedInProvider: UserIsSignedInProvider, integrations: SDKIntegrations) {
        this.load(items, layoutHash, FeedSectionInfo(section), specification, driverAccess, windowWidth, viewInfo, force, globalProperties, userIsSignedInProvider, integrations)
    }

    /**
     * Walks rows top to bottom, keeping a running offset that moves every later item down.
     * Example: a banner with static height 250, padding height 10 and old frame height 100 becomes
     * 260 tall, adding 160 to the offset for every item after it, including later items in the
     * same row.
     */
    private fun changeItemHeightsWithAds(rows: List<List<ListPositionedItem>>) {
        var heightAddition = 0.0
        val adStorage = adStorage ?: return
        for (row in rows) {
            for (item in row) {
                when (item) {
                    is ListPositionedItem.Article -> item.positionedArticle.positionedItem.frame.let { frame ->
                        val newFrame = frame.moving(0.0, heightAddition)
                        frame.y = newFrame.y
                    }
                    is ListPositionedItem.SectionTitle -> item.title.positionedItem.frame.let { frame ->
                        val newFrame = frame.moving(0.0, heightAddition)
                        frame.y = newFrame.y
                    }
                    is ListPositionedItem.BannerAd -> {
                        val bannerAd = item.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                        val positionedItem = item.bannerAd.positionedItem
                        val displayItem = positionedItem.displayItem
                        val padding = if (displayItem is DisplayItem.Styling) displayItem.padding else null
                        // Padding only applies when the display item is a Styling item. Otherwise
                        // nothing is added.
                        val extraHeight = padding?.height ?: 0.0

                        positionedItem.frame.let { frame ->
                            val newFrame = frame.moving(0.0, heightAddition)
                            frame.y = newFrame.y
                        }
                        // A static height wins over the measured view height.
                        if (bannerAd.staticHeight != null) {
                            val newHeight = bannerAd.staticHeight.toDouble() + extraHeight
                            val oldHeight = item.bannerAd.positionedItem.frame.height

                            item.bannerAd.positionedItem.frame.height = newHeight
                            val heightDiff = newHeight - oldHeight
                            heightAddition += heightDiff
                        } else {
                            // The stored view's pixel height is converted to dp to match frame
                            // units. With no stored view, the ad is only moved, not resized.
                            val bannerView = adStorage.get(bannerAd.id)
                            if (bannerView != null) {
                                val adViewHeight = bannerView.height.toDouble()
                                val adViewHeightAsDp = Helpers.convertPixelsToDp(bannerView.context, adViewHeight.toFloat())
                                val newHeight = adViewHeightAsDp + extraHeight
                                val oldHeight = positionedItem.frame.height

                                positionedItem.frame.height = newHeight
                                val heightDiff = newHeight - oldHeight
                                heightAddition += heightDiff
                            }
                        }
                    }
                    is ListPositionedItem.EmptyVerticalSpace -> item.emptyVerticalSpace.positionedItem.frame.let { frame ->
                        val newFrame = frame.moving(0.0, heightAddition)
                        frame.y = newFrame.y
                    }
                }
            }
        }
    }

    /**
     * Publishes an empty image list and an empty layout so observers drop what they show. source
     * is left as it is.
     */
    private fun invalidate() {
        imagesSubject.onNext(listOf())
        _layoutOutput.tryEmit(LayoutOutput(setOf(), null, listOf(), null))
    }

    /**
     * Equality of all three fields decides whether a load can be skipped, so a change in saved
     * articles alone causes a relayout.
     */
    data class Source(val feedHash: String, val viewInfo: ViewInfo, val savedArticleIds: Set<String>)

    private var source: Source? = null

    @Suppress("LongParameterList")
    fun load(items: List<NewsItem>, feedHash: String, feedSectionInfo: FeedSectionInfo, specification: LayoutSpecification, driverAccess: AssetAccess, windowWidth: Double, viewInfo: ViewInfo, force: Boolean, globalProperties: Map<String, Any?>? = null, userIsSignedInProvider: UserIsSignedInProvider, integrations: SDKIntegrations) {
        Log.debug("Start feed layout")

        executor.execute {
            log.clearContext()
            // Null property values are logged as the text "null".
            globalProperties?.let { properties -> log.addContext(properties.mapValues { it.value ?: "null" }) }

            // With no saved article set yet, an empty set is used.
            val savedArticleIds: Set<String> = driverFactory.savedArticles.currentArticles.value ?: emptySet()

            val source = Source(feedHash, viewInfo, savedArticleIds)
            // force relays out even when the Source matches the last one.
            if (source != this.source || force) {
                this.source = source
            } else {
                Log.debug("Skipping layout because source didn't change")
                skipLayoutSubject.onNext(Unit)
                return@execute
            }
            val driver = driverFactory.makeDriver(
                access = driverAccess,
                specification = specification,
                log = log,
                sdkIntegrations = integrations,
                feedSectionInfo = feedSectionInfo,
                windowWidth = windowWidth,
                userIsSignedInProvider = userIsSignedInProvider,
                viewInfo = viewInfo,
            )
            if (driver == null) {
                this.log.warn("Couldn't create a driver for view", context = mapOf("viewInfo" to viewInfo))
                return@execute
            }
            val layout = driver.process(items, specification)
            // Must run before the output is built so emitted frames already include the ad sizes.
            changeItemHeightsWithAds(layout.rows)
            val output = LayoutOutput(
                accessedStateKeys = driver.accessedStateKeys,
                backgroundColor = driver.screenLayouter.backgroundColor?.toColorGroup(),
                positionedItems = layout.rows,
                stickyItem = layout.stickyItem,
            )
            // Kept for changeItemHeight, which edits these same objects later.
            layoutOutputCache = output
            // Only rows whose first item is an Article count, and only the Article items of those
            // rows are collected before their images are found.
            imagesSubject.onNext(output.positionedItems.mapNotNull { row ->
                row.firstOrNull()?.let { item ->
                    if (item is ListPositionedItem.Article) row.mapNotNull { item -> (item as? ListPositionedItem.Article)?.positionedArticle } else null
                }
            }.flatten().let(FeedStylingControllerKt::findImages))
            _layoutOutput.tryEmit(output)
        }
    }

    /**
     * No replay and a one-slot buffer that drops the oldest value, so tryEmit never suspends and a
     * slow collector only sees the newest layout.
     */
    private val _layoutOutput = MutableSharedFlow<LayoutOutput>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val layoutOutput: SharedFlow<LayoutOutput>
        get() = _layoutOutput
    private var layoutOutputCache: LayoutOutput? = null

    /**
     * Runs on the executor after any queued load and does nothing before the first layout.
     * Example: setting row 2 from 100 to 180 moves every item in rows 3 onward down by 80, while
     * earlier rows stay put.
     */
    fun changeItemHeight(index: NewsListIndex, height: Double) {
        executor.execute {
            val layoutOutput = layoutOutputCache ?: return@execute
            var keyheightAddition = 0.0
            layoutOutput.positionedItems.forEachIndexed { rowIndex, row ->
                row.forEachIndexed { _, item ->
                    if (rowIndex == index.row) {
                        // With several items in the row, all get the new height and the offset
                        // comes from the last one.
                        if (row.size > 1) {
                            Log.error("This method should only used to increase the height of single item in a row")
                        }
                        keyheightAddition = height - item.positionedItem.frame.height
                        item.positionedItem.frame.height = height
                    } else {
                        if (rowIndex > index.row) {
                            item.positionedItem.frame.y += keyheightAddition
                        }
                    }
                }
            }
            // Re-emits the same mutated object rather than a copy.
            _layoutOutput.tryEmit(layoutOutput)
        }
    }

    /**
     * Only compares against the last loaded Source. It does not start a new layout.
     */
    fun setNewViewInfo(viewInfo: ViewInfo) {
        if (source?.viewInfo != viewInfo) {
            this.invalidate()
        }
    }
}
