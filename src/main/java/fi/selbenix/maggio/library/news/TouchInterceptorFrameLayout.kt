/*
 * Lets a frame layout see touches bound for its children and pass quick taps to a caller-supplied
 * handler. The handler's result decides whether the layout steals the up event from the child.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var startClickTime = 0L

    var tapHandler: ((event: MotionEvent) -> Boolean)? = null

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // Records the time of the latest down press, which the following up event is measured
            // against.
            startClickTime = System.currentTimeMillis()
        }
        else if (event?.action == MotionEvent.ACTION_UP &&
            System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3) {
            // An up event counts as a tap when it arrives within three tap timeouts of the down,
            // so a 100 ms timeout gives a 300 ms window. A true result from the handler intercepts
            // the event; with no handler, the result is false.
            return tapHandler?.invoke(event) ?: false
        }

        return super.onInterceptTouchEvent(event)
    }
}
