/*
 * Ties a SwipeRefreshLayout to the standalone editions feed once that object arrives. A pull
 * launches a feed update in the given scope and hides the spinner when it returns. The
 * update-cycle flow also shows and hides the spinner, so updates started elsewhere appear too.
 * Both live only as long as the scope.
 */
package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.rx.optionalSubscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RefreshableEditionsContainerController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val coroutineScope: CoroutineScope
) {
    init {
        Provider.editionsStandalone.single.optionalSubscribeBy { editionsReferences ->
            swipeRefreshLayout.setOnRefreshListener {
                coroutineScope.launch {
                    editionsReferences.suspendUpdateFeed()
                    swipeRefreshLayout.isRefreshing = false
                }
            }

            editionsReferences.getUpdateCycleFlow().onEach { state ->
                when (state) {
                    EditionsStandalone.UpdateCycleState.UPDATING ->
                        swipeRefreshLayout.isRefreshing = true
                    EditionsStandalone.UpdateCycleState.FINISHED ->
                        swipeRefreshLayout.isRefreshing = false
                }
            }.launchIn(coroutineScope)
        }
    }
}
