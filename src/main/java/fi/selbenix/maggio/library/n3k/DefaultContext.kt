package fi.selbenix.maggio.library.n3k

/**
 * Holds the assets, date formatters, fonts, scaler, namespace and typeface metrics an evaluation
 * reads, and makes the inherited overlay method public.
 */
data class DefaultContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override val namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext {
    public override fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext {
        return super.withOverlayNamespace(namespace)
    }
}
