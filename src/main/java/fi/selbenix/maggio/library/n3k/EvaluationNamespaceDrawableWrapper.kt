/*
 * Answers size queries on a drawable, passing its intrinsic pixel width and height through the
 * scaler; other names give null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

internal data class EvaluationNamespaceDrawableWrapper(
    val drawable: Drawable,
    val scaler: ValueScaler,
    ) : EvaluationNamespace {

    override fun get(name: String): Any? {
        return when (name) {
            "height" -> scaler.scalePixels(drawable.intrinsicHeight.toDouble())
            "width" -> scaler.scalePixels(drawable.intrinsicWidth.toDouble())
            "aspectRatio" -> drawable.intrinsicWidth.toDouble() / drawable.intrinsicHeight
            else -> null
        }
    }
}
