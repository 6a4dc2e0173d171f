/*
 * An EvaluationContext whose namespace, unlike its other fields, can be reassigned after
 * construction; overlaying simply defers to the inherited EvaluationContext implementation.
 */
package fi.selbenix.maggio.library.n3k

public data class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext {
    override fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext {
        return super.withOverlayNamespace(namespace)
    }
}
