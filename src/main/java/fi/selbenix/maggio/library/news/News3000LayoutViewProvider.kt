/*
 * Turns a precomputed feed layout into Android views and resolves taps on those views. The stored
 * LayoutOutput gives rows of positioned items, and itemRows either uses all of them or only the
 * sticky item. viewAt builds one item's view by walking its display-item tree and taking subviews
 * from a shared pool. Images load in stages: the memory cache, then an exact local asset, then a
 * local substitute or blurhash placeholder while a network request runs alongside. didSelectItem
 * first looks for a clickable text span near the tap, then finds the innermost item that has tap
 * targets and runs each of its targets.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import coil3.BitmapImage
import coil3.request.bitmapConfig
import coil3.request.target
import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.CoilMemoryCacheKey
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.buildAndEnqueue
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.SectionFrontBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.IgnoreTap
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.TapAction
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.BlurHashDecoder
import fi.selbenix.maggio.library.util.SkipScale
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Supplies and interprets the views of one feed list. articleTapHandler returns true when it
 * consumed an article tap. urlTapHandler returns NOT_HANDLED to let the URL open through an intent
 * instead. When stickyOnly is set, every index-based method sees only the sticky item as a
 * one-item row.
 */
class News3000LayoutViewProvider(
    context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val articleTapHandler: (NewsArticle) -> Boolean,
    private val urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: SectionFrontBannerAdViewProvider?,
    private val scope: CoroutineScope,
    private val stickyOnly: Boolean = false,
) {

    /**
     * Nullable so dispose can drop it. makeView, makeBannerAdView and the URL fallbacks in
     * didSelectItem force-unwrap it and so need it set. The banner height listener and network
     * image loading check it and skip their work when it is null.
     */
    var context: Context? = context
    /**
     * Starts with no rows and no sticky item, so row lookups find nothing until
     * updateWithLayoutOutput has been called.
     */
    private var layoutOutput: LayoutOutput = LayoutOutput(emptySet(), null, emptyList(), null)
    /**
     * Updated in place by SavedArticles.Toggle tap targets in didSelectItem.
     */
    private val savedArticles = feedStylingController.driverFactory.savedArticles

    /**
     * Rounded-up display scale, passed to the image URL maker and to SkipScale so that requested
     * image sizes match the screen density.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Source of every subview built by showItem and showItems. releaseView hands those subviews
     * back to it.
     */
    private val viewPool = News3000ViewPool(context)
    /**
     * Read with valueOrNull when an image loads. If no loader is available at that moment, the
     * network step is skipped.
     */
    private val imageLoader = Provider.imageLoading.single.map { it.mainImageLoader }
    /**
     * When valueOrNull yields no cache, loadImageFromUrl returns at once, before the local and
     * network steps.
     */
    private val imageLoaderMemoryCache = Provider.imageLoading.single.map { it.cache }
    private val newsCache = Provider.newsCache.single
    /**
     * Two lookups: the exact cached asset for a URL, and the largest cached asset whose URL
     * differs only in query parameters. Both go through newsCacheImage, so a miss or a failure
     * ends as an empty Optional.
     */
    private val localAsyncImageProvider = LocalAsyncImageProvider(
        { url -> newsCacheImage(newsCache) { cache -> cache?.asset(url) } },
        { url -> newsCacheImage(newsCache) { cache -> cache?.largestAssetIgnoringQueryParameters(url) } },
    )

    fun viewDidAppear() {

    }

    fun viewDidDisappear() {

    }

    /**
     * Only the context is released. The pool, the layout output and the image singles stay
     * referenced.
     */
    fun dispose() {
        context = null
    }

    /**
     * Replaces the whole layout. Views already built by viewAt are not changed. Only later calls
     * to viewAt, itemFrames and the tap methods see the new rows.
     */
    fun updateWithLayoutOutput(layoutOutput: LayoutOutput) {
        this.layoutOutput = layoutOutput
    }

    /**
     * Frames in layout points, one inner list per row. In stickyOnly mode this is a single row
     * holding the sticky frame, or no rows at all.
     */
    fun itemFrames(): List<List<LayoutRect>> {
        return itemRows().map { row -> row.map { item -> item.positionedItem.frame } }
    }

    /**
     * Only the children go back to the pool; the NewsItemView itself does not. A view that is
     * still attached is only logged, and its children are returned anyway.
     */
    fun releaseView(view: NewsItemView) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        view.children.toList().forEach { child ->
            viewPool.returnViewHierarchy(child)
        }
    }

    /**
     * A row scrolls when at least one of its Styling items has rowScrollEnabled. Other item types,
     * an empty row and an out-of-range row all give false.
     */
    fun shouldEnableScrolling(row: Int): Boolean {
        Assertions.assertMainThread()
        return itemRows().getOrNull(row)?.map { item ->
            (item.positionedItem.displayItem as? DisplayItem.Styling)?.rowScrollEnabled ?: false
        }?.contains(true) ?: false
    }

    /**
     * Resolves the Styling item's scroll background for the current color mode. A missing index
     * trips the assertion and then returns null. A non-Styling item, or one with no
     * scrollBackground, also returns null.
     */
    fun scrollableBackground(index: NewsListIndex): Int? {
        Assertions.assertMainThread()
        val item = itemRows().getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(item != null)
        val displayItem = item?.positionedItem?.displayItem ?: return null
        val colorMode = colorMode(this.context)
        return (displayItem as? DisplayItem.Styling)?.scrollBackground?.color(colorMode)
    }

    /**
     * Banner ad items get an ad view placed inside their styled container. Every other item is
     * built by makeView. An index outside the rows trips the assertion and yields null.
     */
    fun viewAt(index: NewsListIndex): NewsItemView? {
        Assertions.assertMainThread()
        val item = itemRows().getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(item != null)
        return when (item) {
            is ListPositionedItem.BannerAd -> makeBannerAdView(index, item)
            else -> item?.let { makeView(it) }
        }
    }

    /** Handles a tap at [point] and returns how it was handled. */
    fun didSelectItem(point: LayoutPoint, listController: News3000ListController): SelectionItemAction {
        Assertions.assertMainThread()

        // Forces the controller's view to exist. The scroll view is looked up by id and may be
        // null, in which case the span check below is skipped.
        val scrollView = listController.view!!.findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)
        val containerViewGroup = listController.view as? ViewGroup
        // Text spans are checked first so that a link inside a label takes priority over the tap
        // targets of the item that contains it.
        if (containerViewGroup != null && scrollView != null) {
            // Depth-first search that returns the first TextView with a SpannedString whose bounds
            // hold the point and which has a clickable span close enough to it.
            val labelLabelFromTextView = drillToTapTargetLabel(
                listController.view!!,
                point,
                containerViewGroup,
                scrollView,
            )
            if (labelLabelFromTextView != null && labelLabelFromTextView is TextView && labelLabelFromTextView.text is SpannedString) {
                // Runs the span lookup again on the chosen label to get the span itself, because
                // the search above returns only the view.
                val customClickable = customClickableSpanInLocation(
                    point,
                    containerViewGroup,
                    scrollView,
                    labelLabelFromTextView,
                )

                if (customClickable != null) {
                    Log.info("found url, yay! " + customClickable.url)
                    // The URL handler gets the first chance at the link. Any result other than
                    // NOT_HANDLED is returned as is. Otherwise the URL is opened with an intent
                    // and the tap counts as handled.
                    val actionResult = urlTapHandler(customClickable.url)
                    if (actionResult != SelectionItemAction.NOT_HANDLED) {
                        return actionResult
                    }
                    CommonIntentLauncher.openUrl(customClickable.url, context!!)
                    return SelectionItemAction.HANDLED
                }
            }
        }

        // Rows are searched in order and the first top-level frame holding the point wins. A tap
        // outside every item is not handled.
        val selectedItem = itemRows().flatten().firstOrNull { item -> item.positionedItem.frame.contains(point) } ?: return SelectionItemAction.NOT_HANDLED
        // Top-level frames are already in list coordinates, so the walk starts from a zero anchor.
        // Child frames are then offset by their parent's absolute origin.
        val tappedItem = drillToTapTarget(selectedItem.positionedItem, point, LayoutRect.zero)

        if (tappedItem == null) {
            return SelectionItemAction.NOT_HANDLED
        }

        // Targets run in their stored order, and later results overwrite action. If an IgnoreTap
        // is met, NOT_HANDLED is returned at once, but any targets before it have already run.
        var action = SelectionItemAction.NOT_HANDLED
        tappedItem.tapTargets.forEach { tapTarget ->
            if (tapTarget === IgnoreTap) {
                return SelectionItemAction.NOT_HANDLED
            }

            // A String that names a Styling anchor scrolls the list to that item's frame. If
            // dpToPixels turns the frame's y into 900 and scrollY is 200, the list scrolls by 700.
            if (tapTarget is String) {
                val frame = findPositionedItemFrame(itemRows(), tapTarget)
                frame?.let {
                    val distanceX = it.x.dpToPixels().toInt()
                    val distanceY = it.y.dpToPixels().toInt()
                    scrollView?.let { view -> view.smoothScrollBy(distanceX - view.scrollX, distanceY - view.scrollY) }

                    if (action == SelectionItemAction.NOT_HANDLED) {
                        action = SelectionItemAction.HANDLED
                    }
                    // Ends the work for this target, so a matching anchor is never also treated as
                    // a URL.
                    return@forEach
                }
            }

            // Every other String target is offered to urlTapHandler. Its result replaces action,
            // and NOT_HANDLED falls back to opening the URL with an intent.
            if (tapTarget is String) {
                val url = tapTarget
                action = urlTapHandler(url)

                if (action == SelectionItemAction.NOT_HANDLED) {
                    CommonIntentLauncher.openUrl(url, context!!)
                    action = SelectionItemAction.HANDLED
                }
            }

            // Changes the shared saved-articles state and counts as handled.
            if (tapTarget is SavedArticles.Toggle) {
                savedArticles.toggleSaved(tapTarget)
                action = SelectionItemAction.HANDLED
            }

            // Counts as handled only when the article handler returns true. Otherwise action keeps
            // its previous value.
            if (tapTarget is EvaluationNamespaceArticleWrapper && articleTapHandler(tapTarget.article) == true) {
                action = SelectionItemAction.HANDLED
            }

            // Runs the attached closure on the main thread and counts as handled.
            if (tapTarget is TapAction) {
                tapTarget.closure()
                action = SelectionItemAction.HANDLED
            }
        }

        return action
    }

    /**
     * Every index-based method reads rows through this function, so in stickyOnly mode row 0, item
     * 0 is the sticky item, and there are no rows when it is absent.
     */
    private fun itemRows(): List<List<ListPositionedItem>> {
        return if (stickyOnly) {
            listOfNotNull(layoutOutput.stickyItem).map { listOf(it) }
        } else {
            layoutOutput.positionedItems
        }
    }

    /**
     * Clipping is turned off so that child views with elevation or rounded cards can draw past the
     * item's own frame.
     */
    private fun makeView(item: ListPositionedItem): NewsItemView {
        return NewsItemView(context!!).also { view ->
            view.clipChildren = false
            view.clipToOutline = false
            view.clipToPadding = false

            showItem(item.positionedItem, view)
        }
    }

    /**
     * Builds the usual styled container first, then places the banner inside it. Item height
     * changes are reported back to the styling controller so the layout can resize the row.
     */
    private fun makeBannerAdView(index: NewsListIndex, item: ListPositionedItem.BannerAd): NewsItemView {
        val adConfig = item.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val view = NewsItemView(context!!)
        showItem(item.positionedItem, view)

        // The banner is requested at the item's frame width.
        val adView = bannerAdViewProvider?.bannerViewForBanner(adConfig, item.positionedItem.frame.width)
        adView?.let { banner ->
            (banner.parent)?.let { (it as ViewGroup).removeView(banner) }
            val display = item.positionedItem.displayItem
            val padding = (display as? DisplayItem.Styling)?.padding

            // Only dynamic-height banners report changes. Padding is added only when the height is
            // above 1 px, so a collapsed ad reserves no padding. For example, if 150 px converts
            // to 50 dp and the padding height is 16, the item becomes 66.
            banner.heightChangeListener = { heightPx ->
                if (adConfig.staticHeight == null) {
                    context?.let {
                        val paddingHeight = if (heightPx > 1.0 && padding != null) {
                            padding.height
                        } else {
                            0.0
                        }

                        feedStylingController.changeItemHeight(index, Helpers.convertPixelsToDp(it, heightPx) + paddingHeight)
                    }
                }
            }

            // A static height fixes the banner's pixel height through centered layout params. A
            // dynamic banner is instead shifted down by the top padding.
            val staticHeight = adConfig.staticHeight
            if (staticHeight != null) {
                val oldParams = banner.layoutParams
                context?.let {
                    banner.layoutParams = FrameLayout.LayoutParams(
                        oldParams.width,
                        Helpers.convertDpToPixels(it, staticHeight.toFloat()).toInt(),
                        Gravity.CENTER,
                    )
                }
            } else {
                banner.setOrigin(LayoutRect.point(0.0, padding?.top ?: 0.0))
            }

            view.addView(banner)
        }

        return view
    }

    /**
     * Only Styling and HStack can be top-level items. Leaf types such as Text or Image throw,
     * because they must sit inside one of these containers.
     */
    private fun showItem(item: PositionedItem, view: NewsItemView) {
        val colorMode = colorMode(context)
        when (val displayItem = item.displayItem) {
            is DisplayItem.Text,
            is DisplayItem.Image,
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer,
            is DisplayItem.Video,
            -> throw IllegalStateException("Unexpected top-level display item in ${item}")

            is DisplayItem.Styling -> {
                val styleView = viewPool.dequeueView()
                styleView.clipChildren = false
                styleView.clipToOutline = false
                styleView.clipToPadding = false

                view.addView(styleView)

                // The outer view and the inner container both take the item frame, and the inner
                // one is then moved to origin zero. This way it fills the outer view and children
                // are laid out relative to it.
                view.setFrame(item.frame)
                styleView.setFrame(item.frame)
                styleView.setOrigin(LayoutPoint.zero)
                styleView.setBackgroundColor(
                    displayItem.backgroundColor.color(colorMode),
                )

                // Children are laid out relative to styleView, which is also passed on as the
                // stylingView for the whole subtree.
                showItems(item.children, styleView, styleView, colorMode)
            }

            is DisplayItem.HStack -> {
                val hStackView = viewPool.dequeueView()
                hStackView.clipChildren = false
                hStackView.clipToOutline = false
                hStackView.clipToPadding = false

                view.addView(hStackView)

                view.setFrame(item.frame)
                hStackView.setFrame(item.frame)
                hStackView.setOrigin(LayoutPoint.zero)
                hStackView.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                showItems(item.children, hStackView, hStackView, colorMode)
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun showItems(items: List<PositionedItem>, superview: FrameLayout, stylingView: FrameLayout, colorMode: ColorMode) {
        items.forEach { positionedItem ->
            when (val displayItem = positionedItem.displayItem) {
                is DisplayItem.Rectangle -> {
                    // A rectangle is either a pooled gradient view for the color mode or a plain
                    // view filled with one color.
                    val subview = when (val background = displayItem.background) {
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            viewPool.dequeueGradientView().apply {
                                setGradient(
                                    background.gradient.startPoint,
                                    background.gradient.endPoint,
                                    background.gradient.type,
                                    background.gradient.colors,
                                    background.gradient.locations,
                                    colorMode,
                                )
                            }
                        }
                        is DisplayItem.Rectangle.Background.Color -> {
                            viewPool.dequeueView().apply {
                                setBackgroundColor(background.color.color(colorMode))
                            }
                        }
                    }

                    superview.addView(subview)
                    subview.setFrame(positionedItem.frame)
                }

                is DisplayItem.Image -> {
                    // Pooled image views can keep an old drawable or a cancelled token from
                    // earlier use. Both cases are only logged before the view is set up again.
                    val imageView = viewPool.dequeueImageView()

                    val imageMetadata = displayItem.metadata
                    val size = displayItem.size
                    val mode = displayItem.mode
                    val cancelToken = imageView.cancelToken

                    if (imageView.imageView.drawable != null) {
                        Log.debug("Image in image view is not null")
                    }

                    if (cancelToken.isCancelled) {
                        Log.debug("Image loading has been cancelled for this image")
                    }

                    superview.addView(imageView)
                    imageView.setFrame(positionedItem.frame)
                    imageView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    imageView.elevation = 0f

                    // FIT shows the whole image inside the frame. FILL covers the frame and crops
                    // the overflow.
                    when (displayItem.mode) {
                        ImageNode.Mode.FIT -> {
                            imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                        ImageNode.Mode.FILL -> {
                            imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    }

                    // A circle crop uses half the frame width, converted to pixels, as the corner
                    // radius. A square frame therefore shows as a full circle.
                    when (displayItem.imageCrop) {
                        ImageNode.Crop.NONE -> imageView.setRadius(0f)
                        ImageNode.Crop.CIRCLE -> imageView.setRadius(
                            (positionedItem.frame.width.dpToPixels() / 2.0).toFloat()
                        )
                    }

                    // URL content loads asynchronously through loadImageFromUrl. A drawable is set
                    // right away.
                    when (val imageContent = displayItem.content) {
                        is DisplayItem.Image.ImageContent.URL -> {
                            loadImageFromUrl(displayItem, imageView, cancelToken, imageMetadata, mode, size)
                        }

                        is DisplayItem.Image.ImageContent.DrawableImage -> {
                            imageView.imageView.setImageDrawable(imageContent.image)
                        }
                    }
                }

                is DisplayItem.Styling -> {
                    // Each nested Styling item becomes a pooled card view. A border is applied
                    // only when both its color and its width are present.
                    val view = viewPool.dequeueStyleView()
                    view.setFrame(positionedItem.frame)
                    view.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))

                    val borderColor = displayItem.borderColor
                    val borderWidth = displayItem.borderWidth
                    if (borderColor != null && borderWidth != null) {
                        view.setBorderColor(borderColor.color(colorMode))
                        view.setBorderWidth(borderWidth.toDouble().toFloat().dpToPixels())
                    }

                    // A non-zero corner radius turns on clipping so that children follow the
                    // rounded outline. A zero radius turns it off so children can overflow.
                    if (!displayItem.cornerRadius.isAlmostZero()) {
                        view.setRadius(displayItem.cornerRadius.dpToPixels().toFloat())
                        view.clipChildren = true
                        view.clipToOutline = true
                        view.clipToPadding = true
                    } else {
                        view.setRadius(0f)
                        view.clipChildren = false
                        view.clipToOutline = false
                        view.clipToPadding = false
                    }

                    val shadow = displayItem.shadow
                    if (shadow != null) {
                        // The shadow radius is used as the card's elevation in pixels, so the
                        // platform draws the shadow.
                        view.elevation = shadow.radius.dpToPixels().toFloat()
                    } else {
                        view.elevation = 0f
                    }

                    superview.addView(view)

                    // The nested card becomes the superview for its own children, while the outer
                    // stylingView is passed down unchanged.
                    showItems(positionedItem.children, view, stylingView, colorMode)
                }

                is DisplayItem.Text -> {
                    // Text goes into a pooled wrapper whose label is positioned inside it.
                    val wrapper = viewPool.dequeueLabelWrapper()
                    wrapper.clipChildren = false
                    wrapper.clipToOutline = false
                    wrapper.clipToPadding = false

                    superview.addView(wrapper)
                    wrapper.setFrame(positionedItem.frame)

                    // The label covers the wrapper from its own origin and is then inset by the
                    // text padding, so the padding space stays inside the wrapper.
                    val labelFrame = LayoutRect(
                        x = 0.0,
                        y = 0.0,
                        width = positionedItem.frame.width,
                        height = positionedItem.frame.height,
                    )

                    wrapper.label.apply {
                        // The first argument is extra spacing that is added; the second multiplies
                        // the line height.
                        setLineSpacing(displayItem.lineSpacing.toFloat(), displayItem.lineHeightMultiplier.toFloat())
                        letterSpacing = displayItem.letterSpacing.toFloat()
                        includeFontPadding = true
                        maxLines = Int.MAX_VALUE
                        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                        textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                        justificationMode = Layout.JUSTIFICATION_MODE_NONE

                        // isFallbackLineSpacing exists only from API 28. It lets taller fallback
                        // glyphs enlarge the line instead of being clipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isFallbackLineSpacing = true
                        }

                        text = displayItem.spannableString
                        setFrame(labelFrame.inset(displayItem.padding))
                    }

                    // The wrapper frame is set again once the label frame is in place.
                    wrapper.setFrame(positionedItem.frame)
                    wrapper.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                }

                is DisplayItem.Video -> {
                    // Only URL video content is handled. The loop flag, fallback images and video
                    // mode are passed along to the pooled video view.
                    val videoView = viewPool.dequeueVideoView()
                    videoView.setFrame(positionedItem.frame)
                    superview.addView(videoView)

                    when (displayItem.content) {
                        is DisplayItem.Video.VideoContent.URL -> {
                            videoView.loadVideo(
                                (displayItem.content as DisplayItem.Video.VideoContent.URL).url,
                                displayItem.loop,
                                displayItem.fallbackImages,
                                displayItem.videoMode,
                            )
                        }
                    }
                }

                is DisplayItem.Spacer -> {}
                is DisplayItem.HStack -> {
                    // A nested HStack is a plain card with no radius, no clipping and no
                    // elevation, and it recurses into its children.
                    val view = viewPool.dequeueStyleView()
                    view.setFrame(positionedItem.frame)
                    view.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    view.setRadius(0f)
                    view.clipChildren = false
                    view.clipToOutline = false
                    view.clipToPadding = false
                    view.elevation = 0f

                    superview.addView(view)

                    showItems(positionedItem.children, view, stylingView, colorMode)
                }
            }
        }
    }

    /**
     * Runs in the shared scope and tries each image source in turn, cheapest first. The cancel
     * token of the pooled view stops the later steps once it is cancelled.
     */
    private fun loadImageFromUrl(imageDisplayItem: DisplayItem.Image, newsImageView: NewsImageView, cancelToken: NewsImageView.CancelToken, imageMetadata: ArticleImageMetadata?, mode: ImageNode.Mode, size: Size) = scope.launchWithOuterScope {
        // If the maker gives no URL, nothing is loaded and the view keeps whatever it has.
        val url = imageURLMaker.layoutUrl(
            image = imageDisplayItem,
            screenScale = screenScale,
            mode = imageDisplayItem.mode.scaledImageMode,
        ) ?: return@launchWithOuterScope

        // With no memory cache available the whole load stops, including the local and network
        // steps.
        val memoryCache = imageLoaderMemoryCache.valueOrNull() ?: return@launchWithOuterScope
        val memoryCacheKey = CoilMemoryCacheKey.INSTANCE.from(url)
        val existingMemoryCacheValue = memoryCache.get(memoryCacheKey)
        if (existingMemoryCacheValue != null) {
            Log.verbose { "Got image from memory cache: $url" }
            val image = newsImageView.imageView
            val memoryValue = existingMemoryCacheValue.image
            val width = memoryValue.width
            val height = memoryValue.height
            // A cached BitmapImage's own bitmap is reused when its size and config match. Any
            // other cached image is drawn into a new bitmap, ARGB_8888 when no config is known.
            val config = (memoryValue as? BitmapImage)?.bitmap?.config ?: Bitmap.Config.ARGB_8888
            var bitmap = (memoryValue as? BitmapImage)?.bitmap
            if (bitmap == null || bitmap.width != width || bitmap.height != height || bitmap.config != config) {
                bitmap = Bitmap.createBitmap(width, height, config)
                memoryValue.draw(Canvas(bitmap))
            }

            image.setImageBitmap(bitmap)
            return@launchWithOuterScope
        }

        // Exact local asset for this URL. It is used only while the view's token is not cancelled.
        val existingImage = localAsyncImageProvider.existingImage(url).valueOrNull()?.value as Bitmap?
        if (existingImage != null && !cancelToken.isCancelled) {
            Log.verbose { "Got local image: $url" }
            newsImageView.imageView.setImageBitmap(existingImage)
            return@launchWithOuterScope
        }

        if (cancelToken.isCancelled) return@launchWithOuterScope

        // Runs alongside the network job and fills the view with a local image of a different
        // size, or else with a blurhash placeholder.
        val localImageJob = async {
            // Try to fill in 'some' image, even if a slightly different size
            val otherExistingImage = localAsyncImageProvider.largestImageIgnoringQueryParameters(url).valueOrNull()?.value as Bitmap?
            if (cancelToken.isCancelled) return@async

            if (otherExistingImage != null) {
                Log.verbose { "Got local image with a different size: $url" }
                newsImageView.imageView.setImageBitmap(otherExistingImage)

                // When the substitute's aspect ratio differs from the view's, CENTER_CROP fills
                // the view without distortion. For example, a 400x300 bitmap (1.33) in a 300x300
                // view (1.0) is cropped.
                if (!(otherExistingImage.width.toDouble() / otherExistingImage.height).almostEquals(newsImageView.imageView.width.toDouble() / newsImageView.imageView.height)) {
                    newsImageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            } else {
                // Fall back to blurHash.
                if (imageMetadata != null) {
                    // The placeholder size comes from the image's own size passed through
                    // aspectFill with 32x32, which keeps the blurhash decode small. The skipscale
                    // crop is computed for the full image and then given that small size.
                    val imageSize = imageMetadata.size
                        .toIntSize()
                        .aspectFill(IntSize(32, 32))
                    val skipscaleMode = when (mode) {
                        ImageNode.Mode.FILL -> SkipScale.Mode.CROP
                        ImageNode.Mode.FIT -> SkipScale.Mode.FIT
                    }
                    val dimensions = SkipScale.skipscale(imageMetadata.size.width, imageMetadata.size.height, size.width.toInt(), size.height.toInt(), screenScale, skipscaleMode, centerX = imageMetadata.center.x, centerY = imageMetadata.center.y)
                        .replacingSize(width = imageSize.width, height = imageSize.height)
                    val bitmap = BlurHashDecoder.decodeScaling(
                        encodedBlurHash = imageMetadata.blurHash,
                        destinationWidth = imageSize.width,
                        destinationHeight = imageSize.height,
                        dimensions = dimensions,
                    )
                    if (bitmap != null && !cancelToken.isCancelled) {
                        newsImageView.imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }

        // Starts a Coil request that targets the image view and decodes to RGB_565, which uses 2
        // bytes per pixel and has no alpha. The returned disposable is stored on the view.
        val imageLoaderJob = async {
            // Now start loading the 'right' image, make a network request if possible.
            if (!cancelToken.isCancelled) {
                val loader = imageLoader.valueOrNull() ?: return@async
                val currentContext = context ?: return@async
                Log.verbose { "Loading image from network: $url" }
                newsImageView.disposable = (loader.buildAndEnqueue(currentContext) {
                    data(url.toString())
                    bitmapConfig(Bitmap.Config.RGB_565)
                    target(newsImageView.imageView)
                    // On success the view's cancel is called, which keeps the substitute and
                    // blurhash steps from replacing the final image afterwards.
                    listener(
                        onSuccess = { _, _ ->
                            newsImageView.cancel()
                            newsImageView.disposable = null
                        },
                        onCancel = { },
                        onStart = { },
                        onError = { _, _ ->
                            newsImageView.disposable = null
                        },
                    )
                })
            }
        }

        // Awaiting both jobs keeps the launched coroutine alive until the placeholder and request
        // steps have finished.
        localImageJob.await()
        imageLoaderJob.await()
    }

    /**
     * Makes one rectangle per text line that each clickable span covers, in the same scrolled,
     * point-based space as the tap. It returns the span whose rectangle centre is nearest, but
     * only if the tap falls within that rectangle enlarged by 20%.
     */
    private fun customClickableSpanInLocation(
        point: LayoutPoint,
        parentViewGroup: ViewGroup,
        scrollView: NestedScrollView,
        label: TextView,
    ): CustomClickableSpan? {
        val spanString = label.text as SpannedString
        val spans = spanString.getSpans(0, label.text.length, CustomClickableSpan::class.java)

        val listLocations = mutableListOf<Pair<LayoutRect, CustomClickableSpan>>()
        spans.forEach { span ->
            val start = spanString.getSpanStart(span)
            val end = spanString.getSpanEnd(span)
            val rect = Rect()

            val layout = label.layout
            // Horizontal pixel offsets of the span's start and end inside the text layout. They
            // bound the first and the last line of the span.
            val startXcoordinate = layout.getPrimaryHorizontal(start).toDouble()
            val endXcoordinate = layout.getPrimaryHorizontal(end).toDouble()
            val startLineNum = layout.getLineForOffset(start)
            val endLineNum = layout.getLineForOffset(end)

            if (startLineNum <= endLineNum) {
                for (l in startLineNum..endLineNum) {
                    layout.getLineBounds(l, rect)

                    // layout is inside of the labelView which in turn is inside of the parent ViewGroup,
                    // so the label's left position and left padding are added to the line bound rect
                    val adjustmentX = label.left + label.paddingLeft

                    // The first line starts at the span's start offset and the other lines start
                    // at the line's left edge. A one-line span from x 40 to x 120 gets a rectangle
                    // 80 px wide.
                    if (l == startLineNum) {
                        rect.left += (adjustmentX + startXcoordinate).toInt()
                    } else {
                        rect.left += adjustmentX
                    }

                    // Middle lines run to the label's right edge minus its padding. The last line
                    // of a multi-line span ends at the span's end offset.
                    if (startLineNum == endLineNum) {
                        rect.right = (rect.left + endXcoordinate - startXcoordinate).toInt()
                    } else if (l != endLineNum) {
                        rect.right = label.right - label.paddingRight
                    } else {
                        rect.right = (rect.left + endXcoordinate).toInt()
                    }

                    // Moves the rectangle from the label's coordinates into the parent ViewGroup's
                    // coordinates.
                    parentViewGroup.offsetDescendantRectToMyCoords(label, rect)

                    val frame = LayoutRect(
                        rect.left.pxToPoints(),
                        rect.top.pxToPoints(),
                        rect.width().pxToPoints(),
                        rect.height().pxToPoints(),
                    )

                    // Adds the scroll offset so the rectangle is in content coordinates, the space
                    // that tap points and item frames use.
                    val anchoredFrame = frame.moving(0.0, scrollView.scrollY.pxToPoints())

                    listLocations.add(Pair(anchoredFrame, span))
                }
            }
        }

        // Finds the nearest candidate by centre distance, and an earlier candidate wins a tie.
        // With centres (10,10) and (50,10) and a tap at (40,12), the distances are about 30.1 and
        // 10.2, so the second one is chosen.
        var closestDistance: Double? = null
        var closestLocation: Pair<LayoutRect, CustomClickableSpan>? =
            listLocations
                .firstOrNull()

        if (closestLocation != null) {
            for (q in listLocations.drop(1)) {
                val frameForTapTarget = closestLocation!!.first
                val q1 = Point(frameForTapTarget.midX.toInt(), frameForTapTarget.midY.toInt())
                val tapLocation = point
                closestDistance = sqrt((q1.x - tapLocation.x).toDouble().pow(2.0) + (q1.y - tapLocation.y).toDouble().pow(2.0))

                val q2 = Point(q.first.midX.toInt(), q.first.midY.toInt())
                val q2Distance = sqrt((q2.x - tapLocation.x).toDouble().pow(2.0) + (q2.y - tapLocation.y).toDouble().pow(2.0))

                if (closestDistance > q2Distance) {
                    closestLocation = q
                    closestDistance = q2Distance
                }
            }
        }

        // A 100x20 frame at (0,0) grows to 140x28 starting at (-20,-4). A tap outside even that
        // area finds no span.
        return closestLocation?.let { url ->
            val frame = url.first
            // The tap area is enlarged by 20% on each side
            val tapArea = LayoutRect(
                frame.x - frame.width * 0.2,
                frame.y - frame.height * 0.2,
                frame.width + frame.width * 0.4,
                frame.height + frame.height * 0.4,
            )
            (if (tapArea.contains(point)) {
                url.second
            } else null)
        }
    }

    /**
     * Children are visited in order, and the first matching label found depth-first is returned.
     * Views that are not ViewGroups end the search down that branch.
     */
    private fun drillToTapTargetLabel(view: View, point: LayoutPoint, superview: ViewGroup, scrollView: NestedScrollView): View? {
        if (view is TextView) {
            if (view.text is SpannedString) {
                val contains = viewContains(view, superview, scrollView, point)

                if (contains && customClickableSpanInLocation(point, superview, scrollView, view) != null) {
                    return view
                }
            }
        }

        if (view !is ViewGroup) return null
        return view.children.mapNotNull { drillToTapTargetLabel(it, point, superview, scrollView) }.firstOrNull()
    }

    /**
     * The view's drawing rectangle is moved into the superview's coordinates, converted to points
     * and shifted by the list's scroll offset before the containment test.
     */
    private fun viewContains(view: View, superview: ViewGroup, scrollView: NestedScrollView, point: LayoutPoint): Boolean {
        val rect = Rect()
        view.getDrawingRect(rect)
        superview.offsetDescendantRectToMyCoords(view, rect)

        val frameForTapTarget = LayoutRect(
            rect.left.pxToPoints(),
            rect.top.pxToPoints(),
            rect.width().pxToPoints(),
            rect.height().pxToPoints(),
        )

        val anchoredFrame = frameForTapTarget.moving(0.0, scrollView.scrollY.pxToPoints())

        return anchoredFrame.contains(point)
    }

    /**
     * Returns the innermost display item under the point that has tap targets. Children are
     * checked from last to first, so an item drawn on top wins. If no child qualifies, the item
     * itself is returned when it has targets. A parent at (10,100) puts a child frame at (5,5) at
     * (15,105).
     */
    private fun drillToTapTarget(item: PositionedItem, point: LayoutPoint, anchor: LayoutRect, depth: Int = 0): DisplayItem? {
        val pos = item.frame.moving(anchor.origin.x, anchor.origin.y)
        if (pos.contains(point)) {
            val subtargets = item.children.mapNotNull { subitem -> drillToTapTarget(subitem, point, pos, depth + 1 ) }.asReversed()
            return subtargets.firstOrNull { it.tapTargets.isNotEmpty() } ?: if (item.displayItem.tapTargets.isNotEmpty()) item.displayItem else null
        }
        return null
    }

    /**
     * Rows are searched in order and the first item holding the anchor gives the result.
     */
    private fun findPositionedItemFrame(rows: List<List<ListPositionedItem>>, anchor: String): LayoutRect? {
        rows.flatten().forEach { rowItem ->
            findPositionedItemFrame(rowItem.positionedItem, anchor)?.let {
                return it
            }
        }
        return null
    }

    /**
     * Only Styling items are matched and searched. A target "#top" matches an item whose anchor is
     * "top". Each level adds its own origin to a child's frame, so the frame returned from the top
     * level is in list coordinates.
     */
    private fun findPositionedItemFrame(item: PositionedItem, anchor: String): LayoutRect? {
        val displayItem = item.displayItem

        if (displayItem is DisplayItem.Styling) {
            if ("#" + displayItem.anchor == anchor) {
                return item.frame
            }
            item.children.forEach { subitem ->
                findPositionedItemFrame(subitem, anchor)?.let {
                    return LayoutRect(
                        x = item.frame.origin.x + it.origin.x,
                        y = item.frame.origin.y + it.origin.y,
                        width = it.width,
                        height = it.height,
                    )
                }
            }
        }
        return null
    }
}

/**
 * Loads a cached asset with [newsCacheBlock], decodes it into a bitmap on the CPU executor and
 * emits the result on the UI scheduler. Emits an empty [Optional] if the asset is missing or
 * anything fails.
 */
fun newsCacheImage(
    producer: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache?) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap>> {
    return producer
        .flatMap { newsCache ->
            coroutineSingle(CoroutineScope(Dispatchers.Default)) {
                Optional(newsCacheBlock(newsCache.value))
            }
        }
        .observeOn(Schedulers.from(ExecutorPool.INSTANCE.cpuExecutor))
        .map {
            // A missing asset throws so that the chain falls through to onErrorReturn. An
            // undecodable array makes decodeByteArray return null, which also ends as an empty
            // Optional.
            val data = it.value?.data
            val bitmap = if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.size)
            } else throw Exception("Not found in cache")

            bitmap
        }
        .map { Optional(it) }
        .observeOn(UiScheduler.INSTANCE.scheduler)
        .onErrorReturn { Optional(null) }
}
