/*
 * Turns a BlurHash string into an opaque ARGB bitmap of the requested size. The header and colors
 * are read with decode83: the first color is converted from sRGB to linear light, and the others
 * become signed amplitudes. Each pixel sums cosine terms and is converted back to sRGB. Only the
 * part of the image that the scale dimensions select is drawn, stretched over the whole bitmap,
 * and any malformed input gives null.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.withSign

/**
 * Decodes a BlurHash (the compact placeholder of an image) into a small bitmap of the part of the
 * image that [SkipScale.ScaleDimensions] selects.
 */
object BlurHashDecoder {
    private const val CHARACTERS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~"

    /** Null for a hash that is not a valid BlurHash or an empty size. */
    fun decodeScaling(
        encodedBlurHash: String?,
        destinationWidth: Int,
        destinationHeight: Int,
        dimensions: SkipScale.ScaleDimensions,
    ): Bitmap? {
        val hash = encodedBlurHash ?: return null
        // Six characters is the shortest possible hash: one size character, one character for the
        // maximum, and four for the first color.
        if (hash.length < 6 || destinationWidth <= 0 || destinationHeight <= 0) return null
        val sizeFlag = decode83(hash, 0, 1) ?: return null
        // The size character holds both component counts. For example, 21 gives 21 % 9 + 1 = 4
        // across and 21 / 9 + 1 = 3 down, so the hash must then be 4 + 2 * 12 = 28 characters
        // long.
        val componentsX = sizeFlag % 9 + 1
        val componentsY = sizeFlag / 9 + 1
        if (hash.length != 4 + 2 * componentsX * componentsY) return null
        val maxAc = ((decode83(hash, 1, 2) ?: return null) + 1) / 166f
        val colors = Array(componentsX * componentsY) { index ->
            if (index == 0) {
                val value = decode83(hash, 2, 6) ?: return null
                floatArrayOf(toLinear(value shr 16), toLinear((value shr 8) and 255), toLinear(value and 255))
            } else {
                val from = 4 + index * 2
                val value = decode83(hash, from, from + 2) ?: return null
                // Each later component is two characters whose value holds three base-19 digits.
                // Each digit is mapped from 0..18 to -1..1 and squared with its sign kept. For
                // example, 6858 gives 18, 18, 18, which is maxAc in every channel.
                floatArrayOf(
                    signedPow2((value / (19 * 19) - 9) / 9f) * maxAc,
                    signedPow2(((value / 19) % 19 - 9) / 9f) * maxAc,
                    signedPow2((value % 19 - 9) / 9f) * maxAc,
                )
            }
        }
        // Each output pixel samples the source rectangle, in the original image's unit square.
        val left = dimensions.sourceX.toFloat() / dimensions.originalWidth
        val top = dimensions.sourceY.toFloat() / dimensions.originalHeight
        val spanX = (dimensions.sourceX2 - dimensions.sourceX).toFloat() / dimensions.originalWidth
        val spanY = (dimensions.sourceY2 - dimensions.sourceY).toFloat() / dimensions.originalHeight
        val pixels = IntArray(destinationWidth * destinationHeight)
        for (y in 0 until destinationHeight) {
            // Pixels are sampled at their centres. With a height of 2 and the full image selected,
            // v is 0.25 and then 0.75.
            val v = top + spanY * (y + 0.5f) / destinationHeight
            for (x in 0 until destinationWidth) {
                val u = left + spanX * (x + 0.5f) / destinationWidth
                var r = 0f
                var g = 0f
                var b = 0f
                for (j in 0 until componentsY) {
                    val basisY = cos(PI * j * v).toFloat()
                    for (i in 0 until componentsX) {
                        val basis = cos(PI * i * u).toFloat() * basisY
                        val color = colors[i + j * componentsX]
                        r += color[0] * basis
                        g += color[1] * basis
                        b += color[2] * basis
                    }
                }
                pixels[x + y * destinationWidth] =
                    (255 shl 24) or (toSrgb(r) shl 16) or (toSrgb(g) shl 8) or toSrgb(b)
            }
        }
        return Bitmap.createBitmap(pixels, destinationWidth, destinationHeight, Bitmap.Config.ARGB_8888)
    }

    private fun decode83(text: String, from: Int, to: Int): Int? {
        var value = 0
        for (index in from until to) {
            val digit = CHARACTERS.indexOf(text[index])
            // A character outside the 83-character alphabet makes the whole decode return null.
            if (digit < 0) return null
            value = value * 83 + digit
        }
        return value
    }

    private fun signedPow2(value: Float) = (value * value).withSign(value)

    private fun toLinear(value: Int): Float {
        val v = value / 255f
        return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
    }

    private fun toSrgb(value: Float): Int {
        val v = value.coerceIn(0f, 1f)
        val srgb = if (v <= 0.0031308f) v * 12.92f else 1.055f * v.pow(1 / 2.4f) - 0.055f
        // The clamp keeps each channel within 8 bits, so the shifts in the pixel packing cannot
        // spill into a neighbouring channel.
        return (srgb * 255 + 0.5f).toInt().coerceIn(0, 255)
    }
}
