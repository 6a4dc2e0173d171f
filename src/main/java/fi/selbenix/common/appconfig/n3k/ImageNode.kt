/*
 * Describes one image element of a layout as parsed data: most properties are expression trees
 * left unevaluated here, while mode, crop and sizing are fixed enums read from lowercase JSON
 * strings through Gson's SerializedName. Tapping comes through TappableNode, and positionSwitch
 * holds alternative positions tied to conditions.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.ui.ScaledImageUrlProvider

data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val metadata: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val imageCrop: Crop,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) : TappableNode {

    /**
     * Pairs a condition expression with alternative midY, x and y expressions, any of which may be
     * null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )

    enum class Mode {
        @SerializedName("fit") FIT,
        @SerializedName("fill") FILL;

        val scaledImageMode: ScaledImageUrlProvider.ScaledImageMode
            get() = when (this) {
                FIT -> ScaledImageUrlProvider.ScaledImageMode.FIT
                // FILL maps to the provider's CROP mode rather than a mode of the same name, so
                // filling is requested as cropping.
                FILL -> ScaledImageUrlProvider.ScaledImageMode.CROP
            }
    }

    enum class Crop {
        @SerializedName("none") NONE,
        @SerializedName("circle") CIRCLE
    }

    enum class SizeParameters {
        @SerializedName("screen") SCREEN,
        @SerializedName("layout") LAYOUT,
        @SerializedName("none") NONE
    }
}
