/*
 * Builds URLs for display images, choosing from each image's size parameters whether to request a
 * screen-sized crop, a layout-sized scaled image or the original URL. Scaling goes through a
 * ScaledURLMaker function, which by default asks ScaledImageUrlProvider for the URL. It returns
 * null when that call or URL parsing throws. The stored screen size is always squared to its long
 * edge, so screen-mode images fit the same box in portrait and landscape.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL

class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    screenSize: Size,
    private val screenScale: Int
) {

    /**
     * For example, a screen of 1080x1920 is stored as 1920x1920.
     */
    private var screenSize: Size = screenSize.let {
        val longEdge = maxOf(it.width, it.height)
        Size(longEdge, longEdge)
    }

    private fun layoutUrl(url: URL, size: Size, scale: Int, mode: ScaledImageUrlProvider.ScaledImageMode): URL? =
        makeUrl(url, size, scale, mode)

    /**
     * The size is rounded with RoundMode.UP before it reaches the maker, and the default maker
     * then converts width and height to Int.
     */
    private fun makeUrl(url: URL, size: Size, scale: Int, mode: ScaledImageUrlProvider.ScaledImageMode): URL? =
        scaledURLMaker.call(url, size.rounded(Size.RoundMode.UP), scale, mode)

    /**
     * This overload uses the screenScale passed in, not the one given to the constructor, together
     * with the image's own size.
     */
    fun layoutUrl(image: DisplayItem.Image, screenScale: Int, mode: ScaledImageUrlProvider.ScaledImageMode): URL? {
        val imageUrl = image.url
            ?: return null
        return layoutUrl(imageUrl, image.size, screenScale, mode)
    }

    /**
     * Like the constructor, this squares the long edge of the size before storing it.
     */
    fun updateScreenSize(screenSize: Size) {
        val longEdge = maxOf(screenSize.width, screenSize.height)
        this.screenSize = Size(longEdge, longEdge)
    }

    fun urlForImage(image: DisplayItem.Image): URL? {
        val imageUrl = image.url
            ?: return null

        return when (image.sizeParameters) {
            ImageNode.SizeParameters.SCREEN -> {
                // The image's size is fitted inside the squared screen box, and CROP mode is used
                // whatever image.mode says.
                val size = image.size.aspectFitInEnclosing(this.screenSize)
                makeUrl(imageUrl, size, this.screenScale, ScaledImageUrlProvider.ScaledImageMode.CROP)
            }

            ImageNode.SizeParameters.LAYOUT -> {
                val mode = image.mode
                layoutUrl(imageUrl, image.size, this.screenScale, mode.scaledImageMode)
            }

            // NONE returns the source URL untouched.
            ImageNode.SizeParameters.NONE -> {
                imageUrl
            }
        }
    }

    data class ScaledURLMaker(
        val call: (url: URL, size: Size, scale: Int, mode: ScaledImageUrlProvider.ScaledImageMode) -> URL?
    ) {

        companion object {
            val default = ScaledURLMaker { url: URL, size: Size, scale: Int, mode: ScaledImageUrlProvider.ScaledImageMode ->
                try {
                    val new = ScaledImageUrlProvider.scaledImageUrl(
                        imageUrl = "$url",
                        intSize = IntSize(size.width.toInt(), size.height.toInt()),
                        pixelRatio = scale,
                        mode = mode
                    )

                    // Any exception, including a malformed result string, yields null instead of
                    // propagating.
                    URL(new)
                } catch (e: Exception) {
                    null
                }

            }
        }
    }

}
