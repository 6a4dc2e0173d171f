package fi.selbenix.common.appconfig.n3k

/**
 * A box holding child nodes: the root of an article, title, banner or fragment layout, and a
 * container inside one. Only content and bindings are required; every other field may be absent
 * and stays null.
 */
data class StylingContentNode(
    val anchor: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val childLayout: ChildLayout?,
    val columnSpan: ExpressionTreeNode?,
    val content: ContainerContentNode,
    val cornerRadius: ExpressionTreeNode?,
    val float: FloatSide?,
    val flowAlignment: FlowAlignment?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val listLayoutStyle: String?,
    val maxY: ExpressionTreeNode?,
    val minHeight: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val rowScrollEnabled: ExpressionTreeNode?,
    val scrollBackground: ExpressionTreeNode?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    /**
     * The condition is required, while x and y may each be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
