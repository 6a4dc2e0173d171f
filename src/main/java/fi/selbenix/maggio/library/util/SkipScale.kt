/*
 * Plans image thumbnails: skipscale turns a requested box, a source size and a JPEG scale factor
 * into a ScaleDimensions holding an output size and a source rectangle, and cropAndResize later
 * applies that record to a Bitmap. FIT sizes the output with boundingBox, and STRETCH limits each
 * side to the requested size. CROP chains cropBox, which fits a box with the source's aspect ratio
 * inside the request, with cropOrigin and selectSpan, which place that box along one axis. The
 * source rectangle is measured in the requested size's coordinates, which cropAndResize turns into
 * fractions of the real bitmap.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * Computes destination sizes and source rectangles for scaling images in the
 * [Mode.STRETCH], [Mode.FIT] and [Mode.CROP] modes, and crops and resizes bitmaps
 * according to the computed [ScaleDimensions].
 */
object SkipScale {
    data class ScaleDimensions(
        // Original image size
        val originalWidth: Int,
        val originalHeight: Int,
        // Size of the final image
        val width: Int,
        val height: Int,
        // Source rect
        val sourceX: Int,
        val sourceY: Int,
        val sourceX2: Int,
        val sourceY2: Int
    ) {
        /**
         * Keeps the source rectangle and original size, so a planned crop can be produced at a
         * different output size.
         */
        fun replacingSize(width: Int, height: Int): ScaleDimensions = copy(width = width, height = height)
    }

    enum class Mode { STRETCH, FIT, CROP }

    fun cropAndResize(srcBitmap: Bitmap, dimensions: ScaleDimensions): Bitmap {
        // Each edge becomes a fraction of originalWidth or originalHeight, so the rectangle
        // applies to a bitmap of any pixel size; the right and bottom terms reduce to sourceX2 and
        // sourceY2. Example: sourceX 25 of originalWidth 100 on a 400-pixel-wide bitmap gives a
        // left edge of 100.
        val rect = RectF(
            dimensions.sourceX.toFloat() / dimensions.originalWidth,
            dimensions.sourceY.toFloat() / dimensions.originalHeight,
            (dimensions.sourceX + (dimensions.sourceX2 - dimensions.sourceX)).toFloat() / dimensions.originalWidth,
            (dimensions.sourceY + (dimensions.sourceY2 - dimensions.sourceY)).toFloat() / dimensions.originalHeight
        )
        val cropRect = Rect()
        // toInt truncates toward zero, so fractional edges round down to whole pixels.
        cropRect.top = (srcBitmap.height * rect.top).toInt()
        cropRect.left = (srcBitmap.width * rect.left).toInt()
        cropRect.right = (srcBitmap.width * rect.right).toInt()
        cropRect.bottom = (srcBitmap.height * rect.bottom).toInt()
        // createBitmap throws if the rectangle has zero width or height or reaches outside
        // srcBitmap.
        val bitmap = Bitmap.createBitmap(
            srcBitmap, cropRect.left,
            cropRect.top, cropRect.width(), cropRect.height()
        )
        // The filter flag asks for bilinear filtering while scaling the crop to the planned output
        // size.
        return Bitmap.createScaledBitmap(
            bitmap,
            dimensions.width,
            dimensions.height,
            true
        )
    }

    // MARK: - Scaling

    /**
     * Calculate the destination image size and the source rectangle for the given mode.
     */
    fun skipscale(
        requestedWidth: Int,
        requestedHeight: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        jpegScale: Int = 0,
        mode: Mode = Mode.FIT,
        centerX: Double = 0.0,
        centerY: Double = 0.0,
        jpegScaleMax: Int = 0
    ): ScaleDimensions {
        var cX = centerX
        // In CROP mode a center of exactly 0.0 counts as unset and becomes 0.5, centering the
        // crop; the other modes keep the given value.
        if (mode == Mode.CROP && cX == 0.0) cX = 0.5
        var cY = centerY
        if (mode == Mode.CROP && cY == 0.0) cY = 0.5
        // A non-positive jpegScaleMax means no cap, and jpegScale is clamped to at least 1, so the
        // default 0 gives a factor of 1.
        val effectiveJpegMax = if (jpegScaleMax > 0) jpegScaleMax else Int.MAX_VALUE
        val effectiveJpegScale = jpegScale.coerceIn(1, effectiveJpegMax)

        var xThumbSize: Int
        var yThumbSize: Int

        // Desired thumb size.
        var width: Int
        var height: Int

        // Copy-out rectangle
        var sx1: Int
        var sy1: Int
        var sx2: Int
        var sy2: Int
        when (mode) {
            Mode.FIT -> {
                // The source is multiplied by the JPEG factor before fitting, and the source
                // rectangle spans the whole requested area.
                val nativeW = sourceWidth * effectiveJpegScale
                val nativeH = sourceHeight * effectiveJpegScale
                val dim2 = boundingBox(nativeW, nativeH, requestedWidth, requestedHeight)
                width = dim2.first
                height = dim2.second
                xThumbSize = width
                yThumbSize = height
                sx1 = 0
                sy1 = 0
                sx2 = requestedWidth
                sy2 = requestedHeight
            }

            else -> {
                // STRETCH and CROP both start from the source size multiplied by the JPEG factor.
                xThumbSize = sourceWidth * effectiveJpegScale
                yThumbSize = sourceHeight * effectiveJpegScale
                when (mode) {
                    Mode.STRETCH -> {
                        // Each side is limited to the requested size on its own, so the aspect
                        // ratio can change.
                        width = atMost(xThumbSize, requestedWidth)
                        height = atMost(yThumbSize, requestedHeight)
                        sx1 = 0
                        sy1 = 0
                        sx2 = requestedWidth
                        sy2 = requestedHeight
                    }

                    else -> {
                        width = xThumbSize
                        height = yThumbSize
                        // The output shrinks to the crop box only if the scaled source is larger
                        // on either side. Example: a 200x100 source into 100x100 gives a 100x50
                        // box, and the output becomes 100x50.
                        val dim2 = cropBox(width, height, requestedWidth, requestedHeight)
                        xThumbSize = dim2.first
                        yThumbSize = dim2.second
                        if (width > xThumbSize || height > yThumbSize) {
                            width = xThumbSize
                            height = yThumbSize
                        }

                        // Continuing the example, the box is as wide as the request, so it is
                        // centered vertically: start 0,25, and the inclusive end corner below is
                        // 99,74.
                        val dim3 = cropOrigin(
                            xThumbSize, yThumbSize,
                            requestedWidth, requestedHeight,
                            cX, cY
                        )
                        sx1 = dim3.first
                        sy1 = dim3.second
                        // The -1 makes sx2 and sy2 the last included pixels, unlike FIT and
                        // STRETCH, where they equal the requested size.
                        sx2 = sx1 + xThumbSize - 1
                        sy2 = sy1 + yThumbSize - 1
                    }
                }
            }
        }

        // originalWidth and originalHeight hold the requested size, the space in which the source
        // rectangle is measured.
        return ScaleDimensions(
            originalWidth = requestedWidth,
            originalHeight = requestedHeight,
            width = width,
            height = height,
            sourceX = sx1,
            sourceY = sy1,
            sourceX2 = sx2,
            sourceY2 = sy2
        )
    }

    /**
     * Compares the request's width-to-height ratio with the given size's: if the request is
     * relatively wider, its height is kept and the width is scaled to the given ratio; otherwise
     * its width is kept and the height is that width divided by the ratio. Both sides are rounded.
     */
    fun cropBox(
        width: Int,
        height: Int,
        request_w: Int,
        request_h: Int
    ): Pair<Int, Int> {
        val aspect = request_w.toDouble() / request_h.toDouble()
        var h1 = width.toDouble() / height.toDouble()
        var result: Pair<Double, Double>
        if (aspect > h1) {
            result = Pair(h1 * request_h, request_h.toDouble())
        } else {
            result = Pair(request_w.toDouble(), request_w / h1)
        }

        return Pair(result.first.roundToInt(), result.second.roundToInt())
    }

    /**
     * Only one axis is offset: a box narrower than the request is placed horizontally with xJust,
     * otherwise it is placed vertically with yJust.
     */
    fun cropOrigin(
        width: Int,
        height: Int,
        request_w: Int,
        request_h: Int,
        xJust: Double,
        yJust: Double
    ): Pair<Int, Int> {
        // In what direction will the output image be smaller than the original?
        if (width < request_w) {
            return Pair(selectSpan(width, request_w, xJust), 0)
        }
        return Pair(0, selectSpan(height, request_h, yJust))
    }

    /**
     * Centers the span on the fraction just of request, then clamps it so the span stays inside.
     * Example: request 100, thumbSize 50, just 0.9 wants 65, which is clamped to 50. thumbSize
     * must not exceed request, or coerceIn throws on the empty range.
     */
    fun selectSpan(
        thumbSize: Int,
        request: Int,
        just: Double
    ): Int {
        // dparm: desired start point of cropped region
        val dparm = request * just - thumbSize / 2.0

        // max: largest legal start point
        val max = (request - thumbSize).toDouble()

        // return desired start point, clamped to the legal range
        return dparm.coerceIn(0.0, max).roundToInt()
    }

    private fun atMost(a: Int, b: Int): Int
    {
        return if (a > b) b else a
    }

    /**
     * A zero or oversized native side is replaced by the request side. Cross-multiplication then
     * compares aspect ratios without division, and the result takes the request's aspect ratio,
     * sized from the bounded width or height. Example: native 50x200 in 100x100 bounds to 50x100;
     * 10000 > 5000, so the result is 50 by 50.
     */
    fun boundingBox(
        nativeWidth: Int,
        nativeHeight: Int,
        request_w: Int,
        request_h: Int
    ): Pair<Int, Int> {
        val result: Pair<Int, Int>
        val w = if (nativeWidth == 0 || nativeWidth > request_w) request_w else nativeWidth
        val h = if (nativeHeight == 0 || nativeHeight > request_h) request_h else nativeHeight
        // Cross-multiplied aspect ratios of the requested box and the bounded size
        val requestCross = request_w * h
        val boundCross = w * request_h
        if (requestCross > boundCross) {
            result = Pair(w, (boundCross.toDouble() / request_w).roundToInt())
        } else {
            result = Pair((requestCross.toDouble() / request_h).roundToInt(), h)
        }
        return result
    }
}
