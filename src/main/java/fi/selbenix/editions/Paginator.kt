package fi.selbenix.editions

/**
 * Pages through a list of editions. Each call of [next] delivers the next page, or a failure
 * (for example [InvalidPaginatorException] once the paginator has been invalidated).
 */
interface Paginator {
    fun next(callback: (Result<Page>) -> Unit)
}
