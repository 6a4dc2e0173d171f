package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.NetworkUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * ScaledImageUrlProvider provides scaled image urls for a given image url.
 */
object ScaledImageUrlProvider {
    enum class ScaledImageMode {
        CROP,
        FIT,
        STRETCH,
        ;

        /**
         * These are the values sent as the mode query parameter.
         */
        internal val modeString
            get() = when (this) {
                CROP -> "crop"
                FIT -> "fit"
                STRETCH -> "stretch"
            }
    }

    data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode,
    )

    /**
     * Holds at most 1024 rebuilt URLs and evicts the least recently used entry when full.
     */
    private val urlCache = LruCache<Pair<CoverUrlCacheKey, Int>, String>(1024)

    /**
     * Calculates the image url that is resized and is centered to (centerX, centerY).
     *
     * @param imageUrl String containing url of the image.
     * @param intSize The scaled size for the image url.
     * @param pixelRatio Multiplier for scaling the image according to the screen's resolution.
     * @param mode Specifies the crop mode of the scaled image, sent as the mode query parameter.
     * @param centerX Center x for the image, sent as the center-x query parameter. Both centerX and centerY must be set for the image to be centered.
     * @param centerY Center y for the image, sent as the center-y query parameter. Both centerX and centerY must be set for the image to be centered.
     *
     * @return Resized image url using parameters: width, height, dpr and mode [mode]
     * */
    fun scaledImageUrl(
        imageUrl: String,
        intSize: IntSize,
        pixelRatio: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        /**
         * Delegates to the width and height overload, which does the caching.
         */
        return scaledImageUrl(
            imageUrl = imageUrl,
            width = intSize.width,
            height = intSize.height,
            mode = mode,
            pixelRatio = pixelRatio,
            centerX = centerX,
            centerY = centerY,
        )
    }

    /**
     * Returns the query parameters of the url with width, height, dpr and mode set to the given values
     * */
    private fun queryParamsByModifyingOriginalParams(
        sourceUrl: URL,
        width: Int,
        height: Int,
        pixelRatio: Int,
        mode: ScaledImageMode,
    ): List<QueryKeyValuePair> = sourceUrl.queryParams().filterNot {
        // Existing width, height, dpr and mode are dropped so the new values replace them instead of
        // appearing twice. Other parameters keep their order ahead of the appended ones. For
        // example, a=1&width=50 with 100x200, dpr 2 and STRETCH gives a=1, width=100, height=200,
        // dpr=2, mode=stretch.
        it.key == "width" ||
            it.key == "height" ||
            it.key == "dpr" ||
            it.key == "mode"
    }.toMutableList().apply {
        add(QueryKeyValuePair("width", width.toString()))
        add(QueryKeyValuePair("height", height.toString()))
        add(QueryKeyValuePair("dpr", pixelRatio.toString()))
        add(QueryKeyValuePair("mode", mode.modeString))
    }

    /**
     * Returns the query parameters of the url with center-x and center-y set to the given values
     * */
    private fun centeredQueryParamsByModifyingOriginalParams(sourceUrl: URL, centerX: Float, centerY: Float): List<QueryKeyValuePair> = sourceUrl.queryParams().filterNot {
        // Old center values are dropped so each key appears once, after the other parameters.
        it.key == "center-x" ||
            it.key == "center-y"
    }.toMutableList().apply {
        add(QueryKeyValuePair("center-x", centerX.toString()))
        add(QueryKeyValuePair("center-y", centerY.toString()))
    }

    /**
     * Calculates the image url that is resized and is centered to (centerX, centerY).
     *
     * @param imageUrl String containing url of the image.
     * @param width The scaled width for the image url.
     * @param height The scaled height for the image url.
     * @param mode Specifies the crop mode of the scaled image, sent as the mode query parameter.
     * @param pixelRatio Multiplier for scaling the image according to the screen's resolution.
     * @param centerX Center x for the image, sent as the center-x query parameter. Both centerX and centerY must be set for the image to be centered.
     * @param centerY Center y for the image, sent as the center-y query parameter. Both centerX and centerY must be set for the image to be centered.
     *
     * @return Resized and centered image url using parameters: width, height, mode, pixelRatio, center-x and center-y
     * */
    fun scaledImageUrl(
        imageUrl: String,
        width: Int,
        height: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        pixelRatio: Int,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        // Centering is applied first so that the cache key holds the centered URL, and different
        // center points get separate cache entries.
        val centeredUrl = centeredImageUrl(imageUrl, centerX, centerY)
        val cacheKey = CoverUrlCacheKey(
            imageUrl = centeredUrl,
            width = width,
            height = height,
            mode = mode,
        ) to pixelRatio
        // On a cache miss the URL is rebuilt and stored. A malformed URL is logged and the
        // centered URL is returned unscaled and uncached, so each later call parses it again.
        return urlCache[cacheKey] ?: try {
            val sourceUrl = URL(centeredUrl)
            val scaledImageUrl = sourceUrl.urlStringByReplacingQuery(
                NetworkUtils.queryStringFromQueryParams(
                    queryParamsByModifyingOriginalParams(
                        sourceUrl,
                        width = width,
                        height = height,
                        pixelRatio = pixelRatio,
                        mode = mode,
                    )
                )
            )
            urlCache.put(cacheKey, scaledImageUrl)
            scaledImageUrl
        } catch (error: MalformedURLException) {
            Log.error(error)
            return centeredUrl
        }
    }

    private fun URL.urlStringByReplacingQuery(queryString: String) = toString().let { urlString ->
        val encodedQuery = query

        if (!encodedQuery.isNullOrBlank()) {
            // The current query text is swapped for the new one in the full URL string, which
            // keeps the scheme, host, path and fragment. With no query, one is appended after a
            // "?".
            urlString.replace(encodedQuery, queryString)
        } else {
            "$urlString?$queryString"
        }
    }

    /**
     * Calculates the image url that is centered to (centerX, centerY) using its query parameters.
     *
     * @param imageUrl String containing url of the image.
     * @param centerX Center x for the image, sent as the center-x query parameter. Both centerX and centerY must be set for the image to be centered.
     * @param centerY Center y for the image, sent as the center-y query parameter. Both centerX and centerY must be set for the image to be centered.
     *
     * @return Centered image url using the query parameters: center-x and center-y
     * */
    fun centeredImageUrl(
        imageUrl: String,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String = if (centerX != null && centerY != null) {
        // Centering needs both coordinates. If either is null, the URL is returned unchanged.
        try {
            val sourceUrl = URL(imageUrl)
            val centeredImageUrl = sourceUrl.urlStringByReplacingQuery(
                NetworkUtils.queryStringFromQueryParams(
                    centeredQueryParamsByModifyingOriginalParams(
                        sourceUrl,
                        centerX = centerX,
                        centerY = centerY,
                    )
                )
            )
            centeredImageUrl
        } catch (error: MalformedURLException) {
            // A malformed URL is logged and returned as given, so callers always get a usable
            // string.
            Log.error(error)
            imageUrl

        }
    } else {
        imageUrl
    }
}
