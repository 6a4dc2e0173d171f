/*
 * Models resolved layout items as a sealed tree: Styling and HStack containers hold child
 * DisplayItems, and Rectangle, Image, Text, Video and Spacer are the leaves. Each item except
 * Spacer carries its measured size and optional position expressions (x, y and sometimes midY) as
 * ExpressionTreeNode values. Those subtypes also implement EvaluationNamespace, so expressions can
 * look up values such as width or height by string key. The shared accessors nodeId and nodeSize,
 * and the method limitHeight, use exhaustive `when` blocks over the subtypes, so a new subtype
 * must be added to each of them.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.HStackNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StackAlignment
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.maggio.library.news.ArticleImageMetadata
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.max
import kotlin.math.min

sealed class DisplayItem {

    /**
     * Declared as List<Any?> so that subtypes can narrow it: most take a List<DisplayTapTarget>
     * from their constructor, Spacer and HStack use an empty list, and Video uses a list holding
     * only IgnoreTap.
     */
    abstract val tapTargets: List<Any?>

    /**
     * Reads the subtype's own id. Spacer has no id field and always yields null. The `when` has no
     * else branch, so a new subtype fails to compile until it is listed here.
     */
    val nodeId: String?
        get() {
            return when (this) {
                is Styling -> this.id
                is HStack -> this.id
                is Rectangle -> this.id
                is Image -> this.id
                is Text -> this.id
                is Video -> this.id
                is Spacer -> null
            }
        }

    /**
     * Returns a copy with a limited height and the width unchanged. For Rectangle, Image, Text and
     * Video the height is clamped to the range 0..maxHeight: 120 with maxHeight 80 gives 80, and
     * any height with maxHeight -5 gives 0. HStack's height is set to maxHeight without comparing,
     * so 50 with maxHeight 80 becomes 80. Styling and Spacer are returned as they are.
     */
    fun limitHeight(
        maxHeight: Double,
    ): DisplayItem {
        return when (this) {
            is Styling -> this
            is Rectangle -> this.copy(
                size = Size(
                    this.size.width, max(0.0, min(this.size.height, maxHeight))
                )
            )
            is Spacer -> this
            is Image -> this.copy(
                size = Size(
                    this.size.width, max(0.0, min(this.size.height, maxHeight))
                )
            )
            is Text -> this.copy(
                size = Size(
                    this.size.width, max(0.0, min(this.size.height, maxHeight))
                )
            )
            is Video -> this.copy(
                size = Size(
                    this.size.width, max(0.0, min(this.size.height, maxHeight))
                )
            )
            is HStack -> this.copy(
                height = maxHeight
            )
        }
    }

    /**
     * Sized leaves return their stored Size, and HStack builds one from its non-null width and
     * height. Styling (whose width and height are nullable) and Spacer return null.
     */
    val nodeSize: Size?
        get() {
            return when (this) {
                is Styling -> null
                is Rectangle -> this.size
                is Spacer -> null
                is Image -> this.size
                is Text -> this.size
                is Video -> this.size
                is HStack -> Size(this.width, this.height)
            }
        }

    /**
     * Singleton with no id, size or position, and no tap targets.
     */
    data object Spacer : DisplayItem() {
        override val tapTargets: List<Any?> = listOf()
    }

    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: ExpressionTreeNode?,
        val fontDescriptor: FontDescriptor,
        val foregroundColor: DisplayColorVariants,
        val letterSpacing: Double,
        val lineHeightMultiplier: Double,
        val lineSpacing: Double,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<TextNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTargets: List<DisplayTapTarget>,
        val spannableString: SpannableString,
        val textFirstBaseline: Double,
        val textLastBaseline: Double,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Resolves size keys from the measured text size. The WithPadding keys add the padding's
         * totals, so width 100 with padding.width 16 gives 116. Any other key gives null.
         */
        override fun get(key: String): Any? {
            return when (key) {
                "width" -> {
                    size.width
                }
                "widthWithPadding" -> {
                    size.width + padding.width
                }
                "height" -> {
                    size.height
                }
                "heightWithPadding" -> {
                    size.height + padding.height
                }
                else -> null
            }
        }
    }

    /**
     * Container whose children are arranged according to childLayout. anchor is the only `var`
     * among these item classes, so it can change after the item is built.
     */
    data class Styling(
        var anchor: String?,
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Map<String, ExpressionTreeNode>>,
        val borderColor: DisplayColorVariants?,
        val borderWidth: Double?,
        val childLayout: ChildLayout,
        val cornerRadius: Double,
        val children: List<DisplayItem>,
        val columnSpan: Int,
        val float: FloatSide?,
        val height: Double?,
        val id: String?,
        val listLayoutStyle: NewsListCellLayoutStyle?,
        val maxY: ExpressionTreeNode?,
        val minHeight: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<StylingContentNode.ConditionalPositionNode>?,
        val rowScrollEnabled: Boolean,
        val scrollBackground: DisplayColorVariants?,
        val shadow: DisplayShadow?,
        val sizingNames: Map<String, Any?> = emptyMap(),
        val squeezeOrder: List<String>,
        val sticky: Sticky?,
        override val tapTargets: List<DisplayTapTarget>,
        val width: Double?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {

        /**
         * Unlike the other subtypes, x and y here return the ExpressionTreeNode values themselves
         * rather than numbers, and width and height may be null. sizingNames is not consulted, so
         * only these four keys resolve.
         */
        override fun get(key: String): Any? {
            return when (key) {
                "x" -> x
                "y" -> y
                "width" -> width
                "height" -> height
                else -> null
            }
        }

        /**
         * Chooses whether children stack vertically in one column or flow horizontally using the
         * given FlowAlignment.
         */
        sealed class ChildLayout {
            data object LinearVertical: ChildLayout()
            data class FlowHorizontal(val flowAlignment: FlowAlignment): ChildLayout()
        }
    }

    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val positionSwitch: List<RectangleNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTargets: List<DisplayTapTarget>,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        override fun get(key: String): Any? {
            return when (key) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }

        /**
         * Fill of a rectangle: either colour variants or a gradient, never both.
         */
        sealed class Background {
            data class Color(val color: DisplayColorVariants) : Background()

            data class Gradient(val gradient: DisplayGradient) : Background()
        }
    }

    data class Image(
        val backgroundColor: DisplayColorVariants,
        val content: ImageContent,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val metadata: ArticleImageMetadata?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val positionSwitch: List<ImageNode.ConditionalPositionNode>?,
        val size: Size,
        val sizeParameters: ImageNode.SizeParameters,
        override val tapTargets: List<DisplayTapTarget>,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Either an already loaded Drawable or a URL to load from.
         */
        sealed class ImageContent {

            /**
             * Replaces the generated toString so the text reads "Image(image=...)" instead of the
             * class name DrawableImage.
             */
            data class DrawableImage(val image: Drawable) : ImageContent() {
                override fun toString(): String = "Image(image=$image)"
            }

            data class URL(val url: java.net.URL) : ImageContent()
        }

        /**
         * Convenience views of content. Exactly one of image and url is non-null, matching the
         * ImageContent variant.
         */
        val image: Drawable?
            get() = (content as? ImageContent.DrawableImage)?.image

        val url: java.net.URL?
            get() = (content as? ImageContent.URL)?.url

        /**
         * Only width and height resolve, both from size; padding is not added, unlike Text's
         * WithPadding keys.
         */
        override fun get(key: String): Any? {
            return when (key) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    data class Video(
        val backgroundColor: DisplayColorVariants,
        val content: VideoContent,
        val fallbackImages: List<FallbackImage>?,
        val id: String?,
        val loop: Boolean,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<VideoNode.ConditionalPositionNode>?,
        val size: Size,
        val videoMode: VideoNode.VideoMode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Fixed by the class rather than passed in, so every Video reports the single IgnoreTap
         * marker.
         */
        override val tapTargets: List<IgnoreTap> = listOf(IgnoreTap)

        /**
         * Currently has a URL case only. Because it is sealed, a `when` over it is exhaustive with
         * that single branch.
         */
        sealed interface VideoContent {
            data class URL(val url: java.net.URL) : VideoContent
        }

        override fun get(key: String): Any? {
            return when (key) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    /**
     * Images that stand in for a video, each with an optional blurhash string. Its ImageContent is
     * a separate type from Image.ImageContent, so values must be converted between the two.
     */
    data class FallbackImage(
        val content: ImageContent,
        val blurhash: String?,
    ) {
        sealed class ImageContent {

            data class Image(val image: Drawable) : ImageContent()

            data class URL(val url: java.net.URL) : ImageContent()
        }
    }
    data class HStack(
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Map<String, ExpressionTreeNode>>,
        val children: List<DisplayItem>,
        val height: Double,
        val id: String?,
        val padding: EdgeInsets,
        val positionSwitch: List<HStackNode.ConditionalPositionNode>?,
        val spacing: Double,
        val stackAlignment: StackAlignment,
        val width: Double,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * HStack never carries tap targets itself; any taps belong to its children.
         */
        override val tapTargets: List<DisplayTapTarget> = emptyList()

        /**
         * Returns the stack's own non-null width and height; padding and spacing are not included.
         */
        override fun get(key: String): Any? =
            when (key) {
                "width" -> width
                "height" -> height
                else -> null
            }
    }
}
