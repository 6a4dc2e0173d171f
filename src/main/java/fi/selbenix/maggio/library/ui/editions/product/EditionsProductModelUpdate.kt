package fi.selbenix.maggio.library.ui.editions.product

/**
 * A model emitted by [EditionsProductFragmentContentProvider]: [New] is a fresh build (null when
 * there is no content), [Update] the same model with more sections loaded.
 */
sealed class EditionsProductModelUpdate {
    abstract val model: EditionsProductModel?

    data class New(override val model: EditionsProductModel?) : EditionsProductModelUpdate()

    data class Update(override val model: EditionsProductModel) : EditionsProductModelUpdate()
}
