/*
 * Immutable configuration for optional layout adjustments, with nested types holding each
 * adjustment's parameters and Gson annotations mapping JSON names.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * The list and flag default to empty and off; the two nullable modifiers need an argument, with
 * null meaning that adjustment is absent.
 */
data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeightGroup> = emptyList(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,
    val reorderSmallGroupItems: SmallGroupItemReordering?,
) {
    data class AdjacentPlaceholderImageRemoval(
        val id: List<String>,
    )

    data class SmallGroupItemReordering(
        val rules: List<ConditionalRule>,
    ) {
        enum class Rule {
            /**
             * Gson maps the JSON string flowTwoColumns onto this constant.
             */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }

        /**
         * Pairs a condition expression tree with the rule it governs.
         */
        data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )
    }

    data class UniformHeightGroup(
        val listLayoutStyle: String,
        val requireCollection: Boolean,
    )
}
