/*
 * Looks up a named asset image and wraps it with the value scaler for size queries; a missing
 * image gives null.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceAssetImageLoader(
    val assetAccess: AssetAccess,
    val valueScaler: ValueScaler,
) : EvaluationNamespace {

    override fun get(name: String): Any? {
        return assetAccess.image(name)
            ?.let { drawable ->
                EvaluationNamespaceDrawableWrapper(drawable, valueScaler)
            }
    }
}
