/*
 * Both touch entry points of the pager run inside try/catch. When the pager throws, the event is
 * treated as not handled, so a failing gesture is dropped rather than crashing the app.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

/**
 * [ViewPager] that logs and swallows exceptions thrown while handling touch events.
 */
class CustomViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: Exception) {
            Log.error(ex)
            // Returning false leaves the gesture with the child view instead of letting the pager
            // take it over.
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (ex: Exception) {
            Log.error(ex)
            // Returning false reports the event as not consumed, so the pager stops receiving the
            // rest of that gesture.
            false
        }
    }
}
