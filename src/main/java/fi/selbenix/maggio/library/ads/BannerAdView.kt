/*
 * Hosts an ad container's view in a FrameLayout and adds it once the container's load or preload
 * callback fires. Height changes of the ad view go out through heightChangeListener. Visibility is
 * checked on attach, on detach and on every scroll, and each change is forwarded to the container
 * as didAppear or didDisappear. dispose tears the ad down and reports a height of zero.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.removeFromParent

@SuppressLint("ViewConstructor")
class BannerAdView(
    context: Context,
    private val adViewContainer: AdViewContainer,
    matchParentWidth: Boolean = false,
    @Suppress("UNUSED_PARAMETER") maxHeightRatio: Double?,
) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {

    init {
        // Width fills the parent only when requested; height always wraps the ad.
        layoutParams = LayoutParams(if (matchParentWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Receives the ad view's height in pixels, including 0 after dispose.
     */
    var heightChangeListener: ((height: Int) -> Unit)? = null
    private var onLayoutChangeListener: OnLayoutChangeListener? = null
    /**
     * Holds the last forwarded visibility; it starts false, so the first visible check calls
     * didAppear.
     */
    private var previousVisibilityStatus = false

    fun dispose() {
        adViewContainer.dispose()
        removeAllViews()
        heightChangeListener?.invoke(0)
    }

    /**
     * Unlike dispose, this does not notify heightChangeListener, so the last reported height
     * stands.
     */
    fun invalidateBanner() {
        adViewContainer.dispose()
        removeAllViews()
    }

    fun isInAVisiblePosition(): Boolean {
        return this.parent != null
    }

    fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    fun preload() {
        adViewContainer.preload {
            addAdViewAsSubviewIfPossible()
        }
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Prevents adding a second child if a load or preload callback runs more than once.
        if (childCount == 0) {
            adViewContainer.view?.let { view ->
                this@BannerAdView.onLayoutChangeListener?.also {
                    view.removeOnLayoutChangeListener(it)
                }

                onLayoutChangeListener = object : OnLayoutChangeListener {
                    // Forces a report on the first layout even when the heights match, e.g. a
                    // first layout of height 0 with an old height of 0 still reports 0.
                    var firstPass = true
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        val calculatedBottom = bottom - top
                        val calcOldBottom = oldBottom - oldTop
                        // Height is bottom minus top, e.g. top 10 and bottom 260 give 250; moves
                        // that keep the height report nothing.
                        if (calculatedBottom != calcOldBottom || firstPass) {
                            firstPass = false
                            heightChangeListener?.invoke(calculatedBottom)
                        }
                    }
                }

                view.addOnLayoutChangeListener(this@BannerAdView.onLayoutChangeListener)

                // A view can have only one parent, so addView would throw if the view stayed
                // attached elsewhere.
                if (view.parent != null) {
                    Log.warn { "view already has a parent, removing it" }
                    view.removeFromParent()
                }

                addView(view)
            }
        }
    }

    private fun forwardVisibilityState() {
        if (childCount == 0) {
            // Do not forward visibility state if we have no view
            return
        }

        val isVisible = isAdVisible()
        if (isVisible == previousVisibilityStatus) {
            // No change in visibility status
            return
        }

        if (isVisible) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }
        previousVisibilityStatus = isVisible
    }

    private fun isAdVisible(): Boolean {
        val view = adViewContainer.view
        if (view != null) {
            // True when any part of the ad view is on screen, so partial visibility counts as
            // visible.
            return view.getGlobalVisibleRect(Rect())
        }
        return false
    }
}
