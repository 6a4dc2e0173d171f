package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID

/**
 * The `EditionsProvider` class provides access to the list of editions or a specific one.
 */
internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProvider {

    /**
     * Returns a paginator over the editions of the given product tags, limited by the given dates.
     */
    override fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, limit: Int?): Paginator {
        return editionsDatabaseListProvider.editions(productTags, startDate, endDate, limit)
    }

    /**
     * The tag, filter and limit are passed unchanged to the database provider.
     */
    override fun editions(productTag: String, filter: String, limit: Int?): Paginator {
        return editionsDatabaseListProvider.editions(filter, productTag, limit)
    }

    /**
     * Looks up the edition with the specified unique id and passes it to the callback on the main scope.
     */
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        // The lookup runs in a coroutine on the main scope, so the callback fires after edition()
        // returns; an unknown id reaches it as null.
        launchWithOuterScope(Scopes.main) {
            val value = editionsDatabaseListProvider.edition(id)
            callback(value)
        }
    }

    override fun editionCounts(
        productTags: List<String>?,
        callback: (Map<String, Map<String, Int>>) -> Unit,
    ) {
        // The count is asynchronous like edition(); the map is delivered through the callback on
        // the main scope, never returned directly.
        launchWithOuterScope(Scopes.main) {
            val value = editionsDatabaseListProvider.editionCounts(productTags)
            callback(value)
        }
    }
}
