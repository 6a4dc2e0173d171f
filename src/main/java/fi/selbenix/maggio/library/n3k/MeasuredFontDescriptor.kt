package fi.selbenix.maggio.library.n3k

import android.graphics.Paint

/**
 * copy() shares the mutable metrics object, so changing it affects both copies.
 */
public data class MeasuredFontDescriptor(
    val fontDescriptor: FontDescriptor,

    /**
     * FontMetrics for a font with corresponding fontDescriptor.
     *
     * Note that [android.graphics.Paint.FontMetrics] is mutable.
     */
    val metrics: Paint.FontMetrics
)
