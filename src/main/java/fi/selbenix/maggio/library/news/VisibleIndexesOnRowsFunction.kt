/*
 * Adapts the controller's visibleIndexesOnRows to a function value, forwarding the row set
 * unchanged.
 */
package fi.selbenix.maggio.library.news

internal class VisibleIndexesOnRowsFunction(private val controller: News3000ListController) :
    Function1<Set<Int>, Set<NewsListIndex>> {

    override fun invoke(rows: Set<Int>): Set<NewsListIndex> {
        return controller.visibleIndexesOnRows(rows)
    }
}
