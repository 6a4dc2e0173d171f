/*
 * Bundles one concrete text style: font family, style, weight, alignment and color hold fixed
 * values, while size and the spacing and height settings are expression nodes, all nullable except
 * size.
 */
package fi.selbenix.common.appconfig.n3k

public data class TextStyleValue(
    public val alignment: TextAlignment,
    public val color: ColorVariantsOrReference,
    public val extraHeight: ExpressionTreeNode?,
    public val family: String,
    public val letterSpacing: ExpressionTreeNode?,
    public val lineHeightMultiplier: ExpressionTreeNode?,
    public val lineSpacing: ExpressionTreeNode?,
    public val size: ExpressionTreeNode,
    public val style: FontStyle,
    public val weight: Int,
)
