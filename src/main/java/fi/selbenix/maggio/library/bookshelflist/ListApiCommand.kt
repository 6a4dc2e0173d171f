/*
 * Defines the closed set of bookshelf list API commands; each variant carries an item id, an
 * operation UUID, a raw cache string or a set of items.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

internal sealed class ListApiCommand {

    data class Add(val itemId: String): ListApiCommand()

    data class Delete(val itemId: String): ListApiCommand()

    data class RemoveDelete(val itemId: String): ListApiCommand()

    data class SaveAdded(val itemId: String): ListApiCommand()

    data class RemoveOperation(val operationId: UUID): ListApiCommand()

    /**
     * Objects, not data classes, because these commands carry no data; every use is the same
     * instance.
     */
    object StartUpdate : ListApiCommand()

    object ReadCache : ListApiCommand()

    data class Cache(val data : String) : ListApiCommand()

    data class UpdateWithItems(val items: Set<ListApiItem>) : ListApiCommand()
}
