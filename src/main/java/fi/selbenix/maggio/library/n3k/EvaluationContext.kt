package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * What an expression is evaluated with: its names and the services that functions and macros
 * use.
 */
interface EvaluationContext {
    val assetAccess: AssetAccess
    val dateFormatters: DateFormatters
    val fonts: Fonts
    val scaler: ValueScaler
    val namespace: EvaluationNamespace
    val typefaceMetrics: TypefaceMetrics

    /**
     * A context whose names are [namespace] laid over this context's names.
     */
    fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext =
        DefaultContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = OverlayNamespace(namespace, this.namespace),
            typefaceMetrics = typefaceMetrics,
        )
}

/**
 * A name found in [overlay] wins over the same name in [base].
 */
private class OverlayNamespace(
    private val overlay: EvaluationNamespace,
    private val base: EvaluationNamespace,
) : EvaluationNamespace {
    override fun get(name: String): Any? = overlay[name] ?: base[name]
}

/**
 * Expression macros: they get their arguments unevaluated, with the context, and choose what to
 * evaluate.
 */
interface Macro {
    @Throws(RunError::class)
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}
