package fi.selbenix.common.ui

import android.view.MotionEvent

/** Told when the user taps a view twice. */
fun interface DoubleTapListener {
    fun onDoubleTap(event: MotionEvent)
}
