/*
 * Describes a native page as one sized image, a collection of URL-bearing link layers and an
 * optional animated scroll button name.
 */
package fi.selbenix.ads

import fi.selbenix.common.IntSize

data class NativePageConfig(
    val image: Image,
    val links: Collection<LinkLayer>,
    val animatedScrollButtonName: String?
) {
    /**
     * Sealed, so direct subtypes must share this module and package; Rect adds an area and Image
     * adds an image name.
     */
    sealed interface LinkLayer {
        val url: String

        interface Rect : LinkLayer {
            val rect: DoubleRect
        }

        interface Image : LinkLayer {
            val imageName: String
        }
    }

    data class LinkRect(
        override val url: String,
        override val rect: DoubleRect
    ) : LinkLayer.Rect

    data class LinkImage(
        override val url: String,
        override val imageName: String
    ) : LinkLayer.Image

    data class Image(
        val name: String,
        val size: IntSize
    )
}
