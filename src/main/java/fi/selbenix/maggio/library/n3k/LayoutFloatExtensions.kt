@file:JvmName("LayoutFloatExtensionsKt")

package fi.selbenix.maggio.library.n3k

import android.content.res.Resources

/**
 * Layout points are dp: these convert between them and the screen's pixels.
 */
private val density: Double
    get() = Resources.getSystem().displayMetrics.density.toDouble()

fun Double.dpToPixels(): Double = this * density

fun Float.dpToPixels(): Float = (this * density).toFloat()

fun Double.pxToPoints(): Double = this / density

fun Int.pxToPoints(): Double = this / density

fun Float.pxToPoints(): Double = this / density
