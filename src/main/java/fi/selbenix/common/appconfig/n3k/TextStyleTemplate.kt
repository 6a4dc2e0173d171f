package fi.selbenix.common.appconfig.n3k

/**
 * The body of a text style template. Every field is an expression evaluated with the template's
 * parameters bound; a field left out comes from the style that base evaluates to.
 */
data class TextStyleTemplate(
    val base: ExpressionTreeNode?,
    val alignment: ExpressionTreeNode?,
    val color: ExpressionTreeNode?,
    val extraHeight: ExpressionTreeNode?,
    val family: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode?,
    val style: ExpressionTreeNode?,
    val weight: ExpressionTreeNode?,
)
