/*
 * Loads the edition products from the database list provider in a coroutine launched on the main
 * scope and passes the list to the callback, while the call itself returns at once.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider

import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProductsProvider {
    override fun products(callback: (List<EditionsProduct>) -> Unit) {
        Scopes.main.launch {
            callback(editionsDatabaseListProvider.products())
        }
    }
}
