/*
 * Immutable state for the news list screen. The private constructor means only the four factories
 * can build it, and each one fixes which of the progress bar, failure view and grid is visible,
 * and whether a feed is carried.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?
) {
    companion object {
        fun newLoadingViewModel(isProgressBarVisible: Boolean): ViewModel {
            return ViewModel(isProgressBarVisible, false, false, false, null)
        }

        /**
         * The feed may be null here, but the grid is still shown.
         */
        fun newLoadedViewModel(newsFeed: NewsFeed?): ViewModel {
            return ViewModel(false, false, true, false, newsFeed)
        }

        fun newLoadingFailedViewModel(): ViewModel {
            return ViewModel(false, true, false, false, null)
        }

        /**
         * Only this factory sets isRefreshing, and it keeps the grid and the current feed on
         * screen.
         */
        fun newRefreshingViewModel(newsFeed: NewsFeed): ViewModel {
            return ViewModel(false, false, true, true, newsFeed)
        }
    }
}
