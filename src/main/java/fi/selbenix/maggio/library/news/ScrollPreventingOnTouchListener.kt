package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Set on a row's horizontal scroll view when the row must not scroll: it consumes move events,
 * so the row stays put, and lets the others through, so taps still reach the items.
 */
class ScrollPreventingOnTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean = event.actionMasked == MotionEvent.ACTION_MOVE
}
