package fi.selbenix.common.appconfig.n3k

/**
 * The page grid for the screens its conditional holds for: the number of columns, the space
 * between them, the page's padding and its background colour.
 */
data class ScreenLayout(
    val conditional: ExpressionTreeNode,
    val backgroundColor: ExpressionTreeNode?,
    val columnSpacing: ExpressionTreeNode?,
    val numberOfColumns: ExpressionTreeNode,
    val padding: ElementPadding?,
)
