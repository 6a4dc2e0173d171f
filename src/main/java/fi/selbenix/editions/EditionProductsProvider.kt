package fi.selbenix.editions

/**
 * Lists the products found in the editions catalog.
 */
interface EditionProductsProvider {
    fun products(callback: (List<EditionsProduct>) -> Unit)
}
