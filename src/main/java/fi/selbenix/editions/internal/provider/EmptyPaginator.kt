/*
 * Pages through no editions: each call of next succeeds at once, on the caller's thread, with a
 * page whose list is empty.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

class EmptyPaginator : Paginator {

    override fun next(callback: (Result<Page>) -> Unit) {
        callback(Result.success(Page(false, emptyList())))
    }
}
