/*
 * A WebView that lets an enclosing nested-scrolling parent share vertical touch drags: the parent
 * gets a turn before the page scrolls and is offered the leftover afterwards. Every
 * NestedScrollingChild call goes to one NestedScrollingChildHelper with the touch type.
 * onTouchEvent works on a copy of each event, shifted by how far the parent has moved this view in
 * the window since ACTION_DOWN, so the page sees steady coordinates. allowHorizontalScroll is
 * published as a flow: it is false from a press until release, cancel or an over-scroll.
 */
package fi.selbenix.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

import kotlinx.coroutines.flow.MutableStateFlow

open class NestedScrollWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(
    context, attrs, defStyleAttr
), NestedScrollingChild, HorizontalScrollObserver {

    /**
     * Set false on ACTION_DOWN, and true again on ACTION_UP, ACTION_CANCEL and every over-scroll.
     */
    override val allowHorizontalScroll = MutableStateFlow(true)

    /**
     * These buffers are reused on each move; index 1 holds the Y value the helper writes.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    private val childHelper = NestedScrollingChildHelper(this)

    /**
     * Raw Y of the previous event, corrected by any window shift, so the next delta counts only
     * finger movement.
     */
    private var lastY = 0
    /**
     * Total window shift since ACTION_DOWN; for example, after reported offsets of 20 and then 10,
     * each later copy is moved down by 30 px.
     */
    private var nestedOffsetY = 0

    /**
     * This runs after childHelper is created, so the overridden setter has its helper.
     */
    init {
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(
        velocityX: Float, velocityY: Float, consumed: Boolean,
    ): Boolean =
        childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(
        velocityX: Float, velocityY: Float,
    ): Boolean =
        childHelper.dispatchNestedPreFling(velocityX, velocityY)

    override fun dispatchNestedPreScroll(
        dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?,
    ): Boolean =
        childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH)

    override fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?,
    ): Boolean =
        childHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow,
            ViewCompat.TYPE_TOUCH,

        )

    override fun hasNestedScrollingParent(): Boolean =
        childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH)

    override fun isNestedScrollingEnabled(): Boolean =
        childHelper.isNestedScrollingEnabled

    /**
     * The page has reached an edge, so horizontal scrolling is reported as allowed again.
     */
    override fun onOverScrolled(
        scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean,
    ) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        allowHorizontalScroll.value = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked

        // Cleared at the start of each gesture so a shift left over from the last gesture is not
        // applied.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }

        // The caller's event stays unchanged; every branch recycles the copy after the WebView has
        // handled it.
        val ev = MotionEvent.obtain(event)
        // Read before the offset is applied, so lastY follows raw coordinates.
        val y = ev.y.toInt()
        ev.offsetLocation(0f, nestedOffsetY.toFloat())

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                allowHorizontalScroll.value = false
                val result = super.onTouchEvent(ev)
                ev.recycle()
                lastY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                return result
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up: lastY 500 and y 480 give 20.
                var deltaY = lastY - y
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent takes 15 of those 20, only 5 remain for the page and the
                    // post-scroll.
                    deltaY -= scrollConsumed[1]
                    lastY = y - scrollOffset[1]
                    ev.offsetLocation(0f, -scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                }
                val result = super.onTouchEvent(ev)

                // The remaining deltaY is offered to the parent as unconsumed; any further shift
                // it reports is folded into the offsets.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    ev.offsetLocation(0f, scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                    lastY -= scrollOffset[1]
                }

                ev.recycle()
                return result
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                allowHorizontalScroll.value = true
                val result = super.onTouchEvent(ev)
                ev.recycle()
                // The nested scroll is stopped only after the WebView has handled the release.
                stopNestedScroll()
                return result
            }
        }

        // Other actions, such as extra pointers, pass the shifted copy straight to the WebView.
        return super.onTouchEvent(ev).also { ev.recycle() }
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean =
        childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH)

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH)
    }
}
