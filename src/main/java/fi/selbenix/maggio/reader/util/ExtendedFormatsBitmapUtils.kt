package fi.selbenix.maggio.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.cache.BitmapUtils
import fi.selbenix.maggio.reader.cache.ImageCache
import java.io.IOException

object ExtendedFormatsBitmapUtils {
    /**
     * Utility method that decodes an [IntSize] from a bitmap file. Supports non standard bitmap formats like AVIF.
     *
     * @param filePath The location of the file (path + filename)
     */
    @JvmStatic
    @Throws(IOException::class)
    fun decodeSizeFromBitmapFile(filePath: String): IntSize {
        return if (isAvif(filePath)) {
            decodeAVIFSize(filePath)
        } else {
            BitmapUtils.decodeSizeFromBitmapFile(filePath)
        }
    }

    /**
     * Utility method to decode a bitmap from a file at the requested size. Supports non standard
     * bitmap formats like AVIF.
     *
     * @param filePath The location of the file (path + filename)
     * @param reqWidth The requested width of the result bitmap.
     * @param reqHeight The requested height of the result bitmap.
     * @param cache Cache used when decoding standard bitmap formats.
     * @param optionsTemplate Optional options to be used for specifying configurations.
     * For AVIF files only inPreferredConfig is used.
     */
    @JvmStatic
    fun decodeSampledBitmapFromFile(
        filePath: String,
        reqWidth: Int,
        reqHeight: Int,
        cache: ImageCache,
        optionsTemplate: BitmapFactory.Options?
    ): Bitmap? {
        return when {
            isAvif(filePath) -> {
                /* Choose Config from options */
                val inPreferredConfig = optionsTemplate?.inPreferredConfig ?: Bitmap.Config.RGB_565

                // For AVIF, the cache is not used and the requested size is passed straight to the
                // native decoder.
                decodeAVIF(
                    filePath = filePath,
                    width = reqWidth,
                    height = reqHeight,
                    colorConfig = inPreferredConfig.ordinal,
                )
            }
            else -> {
                BitmapUtils.decodeSampledBitmapFromFile(
                    filePath,
                    reqWidth,
                    reqHeight,
                    cache,
                    optionsTemplate
                )
            }
        }
    }

    @JvmStatic
    fun isAvif(filePath: String): Boolean {
        // The format is chosen by file name only and the match is case-sensitive, so ".AVIF" goes
        // through the standard decoder.
        return filePath.endsWith(".avif")
    }

    /* AVIF specific JNI methods */

    /* Returns the (width, height) of the image at path filePath. */
    @JvmStatic
    external fun decodeAVIFSize(filePath: String): IntSize
    @JvmStatic
    external fun decodeAVIF(
        filePath: String,
        width: Int,
        height: Int,
        colorConfig: Int
    ): Bitmap?
}
