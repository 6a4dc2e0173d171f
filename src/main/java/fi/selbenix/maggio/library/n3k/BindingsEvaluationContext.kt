/*
 * Carries the caller's asset access, date formatters, fonts, scaler and typeface metrics over
 * unchanged and replaces only the namespace with a SplitNamespace of given names.
 * makeWithOverlayNames places those names over the caller's own namespace, so existing names stay
 * reachable. makeWithOnlyNames places them over EmptyNamespace, so nothing from the caller's
 * namespace stays reachable. Bindings builds its contexts through these two factories.
 */
package fi.selbenix.maggio.library.n3k

class BindingsEvaluationContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    val splitNamespace: SplitNamespace,
    override val typefaceMetrics: TypefaceMetrics
    ) : EvaluationContext {
    override fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext {
        return super.withOverlayNamespace(namespace)
    }

    companion object {
        fun makeWithOnlyNames(context: EvaluationContext, names: Map<String, Any?>): BindingsEvaluationContext {
            return BindingsEvaluationContext(
                assetAccess = context.assetAccess,
                dateFormatters = context.dateFormatters,
                fonts = context.fonts,
                scaler = context.scaler,
                splitNamespace = SplitNamespace(namespace = EmptyNamespace.INSTANCE, names),
                typefaceMetrics = context.typefaceMetrics
            )
        }

        fun makeWithOverlayNames(context: EvaluationContext, names: Map<String, Any?>): BindingsEvaluationContext {
            return BindingsEvaluationContext(
                assetAccess = context.assetAccess,
                dateFormatters = context.dateFormatters,
                fonts = context.fonts,
                scaler = context.scaler,
                splitNamespace = SplitNamespace(namespace = context.namespace, names),
                typefaceMetrics = context.typefaceMetrics
            )
        }
    }


    /**
     * Returns the split namespace itself, so any evaluation using this context sees the bound
     * names together with the chosen outer namespace.
     */
    override val namespace: EvaluationNamespace
        get() = splitNamespace
}
