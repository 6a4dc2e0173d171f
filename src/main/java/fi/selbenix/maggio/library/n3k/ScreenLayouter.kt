package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * The feed's page grid: the screen layout of the spec that holds for the view, with its columns,
 * the space between them, the page padding and the page background. Expressions reach it as
 * "root".
 */
internal class ScreenLayouter(
    val width: Double,
    val numberOfColumns: Int,
    val columnSpacing: Double,
    val padding: EdgeInsets,
    val backgroundColor: DisplayColorVariants?,
    private val smallGroupItemReorderingRules: List<LayoutModifiers.SmallGroupItemReordering.ConditionalRule>,
    private val context: EvaluationContext,
) : EvaluationNamespace {
    /** The width inside the page padding. */
    val contentWidth: Double
        get() = width - padding.width

    val columnWidth: Double
        get() = (contentWidth - (numberOfColumns - 1) * columnSpacing) / numberOfColumns

    /** Where the first row's first column starts. */
    val origin: LayoutPoint
        get() = LayoutRect.point(padding.left, padding.top)

    fun originX(column: Int): Double = padding.left + column * (columnWidth + columnSpacing)

    /**
     * The width of [columnSpan] columns with the spacing between them; a span of zero or less,
     * or of all columns, is the whole content width.
     */
    fun widthForColumnSpan(columnSpan: Int): Double =
        if (columnSpan <= 0 || columnSpan >= numberOfColumns) {
            contentWidth
        } else {
            columnSpan * columnWidth + (columnSpan - 1) * columnSpacing
        }

    /**
     * The rule of the first reordering condition that holds, read anew on each access; a
     * condition that fails to evaluate throws.
     */
    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() = smallGroupItemReorderingRules.firstOrNull { evaluateConditional(it.condition, context) }?.rule

    override fun get(name: String): Any? = when (name) {
        "width" -> width
        "contentWidth" -> contentWidth
        "numberOfColumns" -> numberOfColumns
        "columnWidth" -> columnWidth
        "columnSpacing" -> columnSpacing
        "backgroundColor" -> backgroundColor
        else -> null
    }

    companion object {
        /**
         * The screen layout of the first conditional that holds in [context], whose names must
         * give "view" and the spec's colours; null when none holds or the one that holds fails
         * to evaluate.
         */
        fun make(
            specification: LayoutSpecification,
            width: Double,
            context: EvaluationContext,
            log: StylingLog,
        ): ScreenLayouter? {
            return try {
                val screenLayout = specification.screenLayouts.firstOrNull { evaluateConditional(it.conditional, context) }
                if (screenLayout == null) {
                    log.warn("No screen layout matched the view")
                    return null
                }
                val numberOfColumns = forceAsDouble(requireEvaluate(screenLayout.numberOfColumns, context)).toInt()
                require(numberOfColumns > 0) { "numberOfColumns must be positive, was $numberOfColumns" }
                ScreenLayouter(
                    width = width,
                    numberOfColumns = numberOfColumns,
                    columnSpacing = screenLayout.columnSpacing?.let { forceAsDouble(requireEvaluate(it, context)) } ?: 0.0,
                    padding = screenLayout.padding.toEdgeInsets(context),
                    backgroundColor = screenLayout.backgroundColor?.let { evaluate(it, context) }?.let(::asDisplayColor),
                    smallGroupItemReorderingRules = specification.layoutModifiers.reorderSmallGroupItems?.rules.orEmpty(),
                    context = context,
                )
            } catch (e: Exception) {
                log.warn("Failed to make the screen layout", e)
                null
            }
        }
    }
}
