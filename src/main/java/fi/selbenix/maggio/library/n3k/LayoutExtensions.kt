/*
 * Positions a view in a FrameLayout parent by converting a layout-point frame to pixels and
 * writing it into the view's FrameLayout margins and size.
 */
@file:JvmName("LayoutExtensionsKt")

package fi.selbenix.maggio.library.n3k

import android.view.View
import android.widget.FrameLayout

fun View.setFrame(x: Double, y: Double, width: Double, height: Double) {
    val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
    // Pixels are truncated, not rounded: x 10.3 dp at density 2 gives 20.6, so leftMargin 20.
    params.leftMargin = x.dpToPixels().toInt()
    params.topMargin = y.dpToPixels().toInt()
    params.width = width.dpToPixels().toInt()
    params.height = height.dpToPixels().toInt()
    // Assigning the params back makes the view lay itself out again.
    layoutParams = params
}

fun View.setOrigin(point: LayoutPoint) {
    // Only the margins change; params created here keep a 0x0 size.
    val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
    params.leftMargin = point.x.dpToPixels().toInt()
    params.topMargin = point.y.dpToPixels().toInt()
    layoutParams = params
}

/**
 * The rect's coordinates are converted and truncated the same way as in the other overload.
 */
fun View.setFrame(rect: LayoutRect) {
    setFrame(rect.x, rect.y, rect.width, rect.height)
}
