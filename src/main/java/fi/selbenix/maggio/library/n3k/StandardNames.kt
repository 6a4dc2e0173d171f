package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TemplateBody
import fi.selbenix.common.appconfig.n3k.TextAlignment

/**
 * The names of text alignments ("left", "center", "right", "justified"), which a text style
 * template's alignment expression can use.
 */
internal val textAlignmentsNamespace: Lazy<EvaluationNamespace> = lazy {
    MapNamespace(TextAlignment.values().associateBy { it.name.lowercase() })
}

/**
 * The spec's colours by their name paths: ["colors", "text"] becomes colors.text.
 */
internal fun makeColorNames(layoutSpec: LayoutSpecification): Map<String, Any?> =
    makeNamespaceMapWithStringListToAny(
        layoutSpec.colors.associate { it.name to DisplayColorVariants.specColors(it.variants) },
    )

/**
 * The names every expression of a feed's layout can use: the standard functions, the spec's
 * colours, date formats, templates and text styles, the screen layout as "root", and the
 * feed's background colour and text size multiplier.
 */
@Suppress("LongParameterList")
internal fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    functionEnvironment: FunctionEnvironment,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    backgroundColor: DisplayColorVariants?,
): Map<String, Any?> {
    val names = mutableMapOf<String, Any?>()
    names.putAll(makeStandardFunctionsMap(functionEnvironment))
    names.putAll(makeColorNames(layoutSpec))
    // DateFormatters.formatDate looks a format up by its name among these.
    names.putAll(layoutSpec.dateFormats)
    for (templates in layoutSpec.templates) {
        for ((name, template) in templates) {
            names[name] = when (val body = template.body) {
                is TemplateBody.Expression -> ExpressionMacro(body.expr, template.parameters)
                is TemplateBody.TextStyle -> TextStyleMacro(body.textStyleTemplate, template.parameters)
            }
        }
    }
    names["root"] = screenLayouter
    names["backgroundColor"] = backgroundColor
    names[Fonts.TEXT_SIZE_MULTIPLIER_NAME] = scaler.textScale
    names["assetPackImages"] = EvaluationNamespaceAssetImageLoader(assetAccess, scaler)

    // Text styles are measured once, with the names above, so that their colour references
    // resolve. A style that can't be made is left out (DisplayTextStyle.make logs why).
    val context = DefaultContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        scaler = scaler,
        namespace = MapNamespace(names.toMap()),
        typefaceMetrics = typefaceMetrics,
    )
    names["textStyles"] = layoutSpec.textStyles.mapNotNull { (name, style) ->
        DisplayTextStyle.make(style, log, typefaceMetrics, context)?.let { name to EvaluationNamespaceTextStyleWrapper(it) }
    }.toMap()
    return names
}
