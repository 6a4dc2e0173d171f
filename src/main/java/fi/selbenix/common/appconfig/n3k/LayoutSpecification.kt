/*
 * Holds a whole layout configuration as one immutable value: the enable flag, lists of article,
 * title, banner, fragment and screen layouts, named text styles and date formats, colours, fonts,
 * bindings, modifiers and templates.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * ignoreArticles is the only field that may be null, and as a data class its equality and copy()
 * work field by field.
 */
data class LayoutSpecification(
    val enable: Boolean,
    val articleLayouts: List<ItemLayout>,
    val fragmentLayouts: List<FragmentLayout>,
    val ignoreArticles: ExpressionTreeNode?,
    val titleLayouts: List<ItemLayout>,
    val bannerLayouts: List<ItemLayout>,
    val colors: List<LayoutColor>,
    val fonts: List<FontFamily>,
    val textStyles: Map<String, TextStyle>,
    val dateFormats: Map<String, List<ConditionalDateFormat>>,
    val screenLayouts: List<ScreenLayout>,
    val bindings: List<ConditionalBindings>,
    val layoutModifiers: LayoutModifiers,
    val templates: List<Map<String, Template>>
)
