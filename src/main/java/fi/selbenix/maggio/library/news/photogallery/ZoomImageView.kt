/*
 * A photo view that zooms by pinching and can be dragged while zoomed. Each touch event goes first
 * to the scale detector, which multiplies the zoom matrix around the pinch focus and keeps the
 * scale between 1 and 4. One-finger moves then translate the same matrix, but only above 1x.
 * onDraw applies the matrix to the canvas before the image's own drawing.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * A photo that fits the view and can be pinched to zoom (1x to 4x) and dragged while zoomed.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    private val zoom = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is clamped so the running scale stays in range: at 3.5 with a factor of
            // 1.5, 5.25 is cut to 4, so the factor is 4 / 3.5 ≈ 1.14.
            val factor = (scale * detector.scaleFactor).coerceIn(1f, 4f) / scale
            scale *= factor
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            // Back at 1x, the reset drops any leftover drag offset.
            if (scale == 1f) zoom.reset()
            invalidate()
            return true
        }
    })

    override fun onDraw(canvas: android.graphics.Canvas) {
        canvas.save()
        canvas.concat(zoom)
        super.onDraw(canvas)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // If pointer 0 lifts, the drag goes on from pointer 1, so the next move does not
                // jump.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
            }
            MotionEvent.ACTION_MOVE -> if (scale > 1f && !scaleDetector.isInProgress) {
                zoom.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
        }
        // While zoomed in the photo keeps the drag; otherwise the pager may swipe to the next one.
        parent?.requestDisallowInterceptTouchEvent(scale > 1f)
        // Returning true keeps the later events of the gesture coming to this view.
        return true
    }
}
