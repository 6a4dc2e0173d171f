/*
 * Shows an ad as a vertically paged view: the ad JSON is parsed into page configs, one NativeView
 * is built per page, and the views are hosted in a vertical ViewPager2 with a rotated TabLayout
 * acting as a page indicator. Construction runs init, which sets up the pager and tab layout and
 * then calls setupPages, and TabLayoutMediator keeps tabs and pages in step. While paging, a page
 * transformer reads neighbouring pages' imageRect and height to shift pages toward each other.
 * Page changes go to the listener, and dispose tears down the pages, the callback and the
 * mediator.
 */
package fi.selbenix.ads.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import fi.selbenix.ads.Ad
import fi.selbenix.ads.DoubleRect
import fi.selbenix.ads.INativeView
import fi.selbenix.ads.NativePageConfig
import fi.selbenix.ads.NativePageConfigs
import fi.selbenix.ads.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.StringKt
import fi.selbenix.common.extensions.isAlmostZero
import java.util.concurrent.Executor
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class NativeMultiPageView(
    context: Context,
    private val ad: Ad,
    private val adConfig: JSONObject,
    private val executor: Executor,
    private val listener: NativeView.Listener,
    private val isTouchInterceptionEnabled: Boolean
) : FrameLayout(context), INativeView {
    /**
     * Filled once by setupPages and shared with the adapter and the page transformer; a page's
     * index in this list is its pager position.
     */
    private val nativeViews = mutableListOf<NativeView>()

    private val pager = ViewPager2(context)

    private val tabLayout = TabLayout(context)

    private var didAppearCalled = false

    /**
     * Starts at 0, so selecting page 0 on startup is not reported as a change.
     */
    private var latestPage = 0

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Only a selection that differs from the last one reaches the listener, so selecting
            // the same page again is ignored.
            if (position != latestPage) {
                listener.onPageChange(position)
                latestPage = position
            }
        }
    }

    /**
     * Setting a background drawable can replace the view's padding with the drawable's own, so the
     * four padding values are saved first and restored afterwards.
     */
    private fun adjustTabViewProperties(tabView: View) {
        val paddingStart = tabView.paddingStart
        val paddingTop = tabView.paddingTop
        val paddingEnd = tabView.paddingEnd
        val paddingBottom = tabView.paddingBottom
        tabView.background =
            AppCompatResources.getDrawable(tabView.context, R.drawable.tab_pager_selector)
        tabView.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
    }

    /**
     * TabLayoutMediator.attach needs the pager to have an adapter, so attach is only called in
     * setupPages after the adapter is set.
     */
    private val mediator =
        TabLayoutMediator(tabLayout, pager) { tab: TabLayout.Tab, _: Int ->
            adjustTabViewProperties(tab.view)
        }

    /**
     * Position is the page's offset from the current page: 0 is centred, positive is below and
     * negative is above, so translationY scales with how far the page is from the centre.
     */
    private fun pageTransformer() = ViewPager2.PageTransformer { page, position ->
        val nativeView = page as? NativeView ?: return@PageTransformer
        val imageRect = nativeView.imageRect ?: return@PageTransformer
        val nativeViews = nativeViews
        val pager = pager
        val pageIndex = nativeViews.indexOf(nativeView)
        // The scroll indicator is hidden as soon as the pager is dragging or settling.
        if (pager.scrollState > ViewPager2.SCROLL_STATE_IDLE) {
            nativeView.hideScrollIndicator()
        }
        val neighborImageOffset = if (position > 0f) {
            val previousPage = nativeViews.getOrNull(pageIndex - 1)
            // A missing neighbour counts as an empty rect with a gap of 0.
            val previousPageImageRect = previousPage?.imageRect ?: Rect(0, 0, 0, 0)
            val previousPageImageBottomGap =
                if (previousPage != null) previousPage.height - previousPageImageRect.bottom else 0

            // Example: imageRect.top 100, previous page height 1000, previous image bottom 900
            // gives a gap of 100 and an offset of 100 + 50 = 150; at position 0.5, translationY is
            // -75, pulling the page up.
            imageRect.top + (previousPageImageBottomGap / 2)
        } else {
            val nextPage = nativeViews.getOrNull(pageIndex + 1)
            val nextPageImageRect = nextPage?.imageRect ?: Rect(0, 0, 0, 0)
            val nextPageTopGap = nextPageImageRect.top
            val currentPageImageBottomGap = nativeView.height - imageRect.bottom

            // Example: next page image top 80, own height 1000, own image bottom 900 gives 40 +
            // 100 = 140; at position -0.5, translationY is +70, pushing the page down.
            nextPageTopGap / 2 + currentPageImageBottomGap
        }
        // A negative offset leaves translationY unchanged.
        if (neighborImageOffset >= 0) {
            nativeView.translationY = -neighborImageOffset * position
        }
        // The centred page is raised above its neighbours so it draws over them where the shifted
        // pages overlap.
        if (position.toDouble().isAlmostZero()) {
            nativeView.elevation = 2f
        } else {
            nativeView.elevation = 1f
        }
    }

    /**
     * Only the first layer's pages are read. A page is dropped if it is not an object, has no
     * image object, has a blank name, has a non-positive width or height, or has no links array. A
     * missing layers, first layer or pages entry gives empty configs.
     */
    private fun parseConfig(obj: JSONObject): NativePageConfigs {
        val layers = obj.optJSONArray("layers") ?: return NativePageConfigs.empty()
        val firstLayer = layers.optJSONObject(0) ?: return NativePageConfigs.empty()
        val pages = firstLayer.optJSONArray("pages") ?: return NativePageConfigs.empty()

        val configs: List<NativePageConfig> = (0 until pages.length()).mapNotNull { index ->
            val page = pages[index] as? JSONObject ?: return@mapNotNull null
            val image = page.optJSONObject("image") ?: return@mapNotNull null

            val name = StringKt.ifNotNullOrBlank(image.optString("name"))
            // optInt returns 0 for a missing key, so takeIf treats a missing value the same as
            // zero.
            val width = image.optInt("width").takeIf { it > 0 }
            val height = image.optInt("height").takeIf { it > 0 }
            val imageSize = if (name != null && width != null && height != null) {
                NativePageConfig.Image(name, IntSize(width, height))
            } else {
                null
            } ?: return@mapNotNull null

            val linksArray = page.optJSONArray("links") ?: return@mapNotNull null
            val links = (0 until linksArray.length()).mapNotNull { index ->
                val link = linksArray[index] as? JSONObject ?: return@mapNotNull null
                val url = StringKt.ifNotNullOrBlank(link.optString("url")) ?: return@mapNotNull null
                // optDouble returns NaN for a missing key, and NaN fails both comparisons, so
                // missing or out-of-range values (outside 0..1 inclusive) become null.
                val relativeX = link.optDouble("x").takeIf { it >= 0.0 && it <= 1.0 }
                val relativeY = link.optDouble("y").takeIf { it >= 0.0 && it <= 1.0 }
                val relativeWidth = link.optDouble("width").takeIf { it >= 0.0 && it <= 1.0 }
                val relativeHeight = link.optDouble("height").takeIf { it >= 0.0 && it <= 1.0 }
                val rect = if (
                    relativeX != null &&
                    relativeY != null &&
                    relativeWidth != null &&
                    relativeHeight != null
                ) {
                    DoubleRect(
                        x = relativeX,
                        y = relativeY,
                        width = relativeWidth,
                        height = relativeHeight
                    )
                } else {
                    null
                }
                val imageUrl = StringKt.ifNotNullOrBlank(link.optString("image"))
                // A valid rect wins over an image, so a link with both becomes a LinkRect. A link
                // with neither is dropped, and an empty links array still yields a page with no
                // links.
                if (rect != null) {
                    NativePageConfig.LinkRect(url, rect)
                } else if (imageUrl != null) {
                    NativePageConfig.LinkImage(url, imageUrl)
                } else {
                    null
                }
            }

            val animatedScrollButtonUrl = StringKt.ifNotNullOrBlank(page.optString("animatedScrollButton"))

            NativePageConfig(
                image = imageSize,
                links = links,
                animatedScrollButtonName = animatedScrollButtonUrl
            )
        }

        return NativePageConfigs(configs)
    }

    /**
     * The steps run in order: build the views, install the transformer, set the adapter with
     * stable ids, attach the mediator, then restyle the tabs the mediator created.
     */
    private fun setupPages(obj: JSONObject) {
        val pageConfigs = parseConfig(obj)
        Log.verbose { "Setting up ${pageConfigs.configs.count()} pages." }

        pageConfigs.configs.forEach { pageConfig ->
            Log.verbose { "Adding page: ${pageConfig.image.name}" }

            val nativeView = NativeView(
                context,
                ad,
                pageConfig,
                listener,
                executor,
                isTouchInterceptionEnabled
            ).apply {
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
            }
            nativeViews.add(nativeView)
        }
        pager.setPageTransformer(pageTransformer())
        pager.adapter = VerticalAdapter(nativeViews).apply {
            setHasStableIds(true)
        }
        pager.adapter?.notifyDataSetChanged()
        mediator.attach()

        // Apply the tab background to every tab while keeping its padding
        val tabStrip = this.tabLayout.getChildAt(0) as ViewGroup
        for (i in 0 until tabStrip.childCount) {
            // The loop index stays below childCount, so getChildAt does not return null here.
            val tabView = tabStrip.getChildAt(i) ?: throw IndexOutOfBoundsException()
            adjustTabViewProperties(tabView)
        }
    }

    init {
        pager.orientation = ViewPager2.ORIENTATION_VERTICAL
        pager.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Keeping one page on each side laid out lets the transformer read the neighbours' height
        // and imageRect.
        pager.offscreenPageLimit = 1
        // Clipping is disabled so translated pages can draw outside their own bounds.
        pager.setClipToPadding(false)
        pager.setClipChildren(false)
        pager.registerOnPageChangeCallback(onPageChangeCallback)
        addView(pager)

        val displaySize = Helpers.getDisplayResolution(context)

        // notice: since its rotated the tabs take on the height of the screen
        tabLayout.layoutParams = LayoutParams(
            kotlin.math.min(displaySize.width, displaySize.height),
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        }
        tabLayout.tabGravity = TabLayout.GRAVITY_CENTER
        tabLayout.setBackgroundColor(Color.TRANSPARENT)
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT)
        tabLayout.setSelectedTabIndicator(null)
        tabLayout.rotation = 90f
        tabLayout.translationX =
            kotlin.math.min(displaySize.width, displaySize.height).toFloat() / 2 -
            Helpers.convertDpToPixels(context, 16f).toFloat()
        addView(tabLayout)

        // Runs last, after the pager and tab layout have been added and configured.
        setupPages(adConfig)
    }

    /**
     * The views are disposed and the callback and mediator detached, so no more page changes reach
     * the listener.
     */
    override fun dispose() {
        for (nativeView in nativeViews) {
            nativeView.dispose()
        }
        pager.unregisterOnPageChangeCallback(onPageChangeCallback)
        mediator.detach()
    }

    /**
     * Only the first call refreshes the adapter; later calls do nothing.
     */
    override fun didAppear() {
        if (!didAppearCalled) {
            pager.adapter?.notifyDataSetChanged()
            didAppearCalled = true
        }
    }

    /**
     * The pager always fills this view. On a layout change, the transformer is replaced and the
     * pages rebound so offsets use the new sizes.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        Log.verbose { "changed: $changed, $left,$top-$right,$bottom" }

        pager.layout(0, 0, right - left, bottom - top)
        if (changed) {
            pager.setPageTransformer(pageTransformer())
            pager.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The pager receives the same measure specs as this view.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        Log.verbose { "widthMeasureSpec: $widthMeasureSpec, heightMeasureSpec: $heightMeasureSpec" }

        pager.measure(widthMeasureSpec, heightMeasureSpec)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        Log.verbose { "w: $w, h: $h, oldw: $oldw, oldh: $oldh" }

        // Rebinding after a resize lets pages pick up the new dimensions.
        pager.adapter?.notifyDataSetChanged()
    }
}
