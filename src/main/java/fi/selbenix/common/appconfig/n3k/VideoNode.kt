/*
 * Describes a video element as data deserialized with Gson; only source is non-nullable, and the
 * nested mode enum and position entries are read from the same JSON.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class VideoNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImages: List<DataNode>?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val loop: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val source: ExpressionTreeNode,
    val mode: VideoMode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    /**
     * Gson maps the JSON strings "fit" and "fill" to these constants through SerializedName.
     */
    enum class VideoMode {
        @SerializedName("fit")
        FIT,

        @SerializedName("fill")
        FILL,
    }

    /**
     * Each entry pairs a required condition with optional position values.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )
}
