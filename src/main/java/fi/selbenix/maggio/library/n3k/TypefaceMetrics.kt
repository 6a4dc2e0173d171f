package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

/**
 * Font metrics in layout points, kept per font descriptor.
 */
class TypefaceMetrics {
    private val cache = ConcurrentHashMap<FontDescriptor, Paint.FontMetrics>()

    /**
     * The metrics are shared between callers: Paint.FontMetrics is mutable, so they must not be
     * changed.
     */
    fun metricsForFontDescriptor(fontDescriptor: FontDescriptor): Paint.FontMetrics =
        cache.getOrPut(fontDescriptor) {
            Paint().apply {
                typeface = fontDescriptor.typeface
                textSize = fontDescriptor.size.toFloat()
            }.fontMetrics
        }
}
