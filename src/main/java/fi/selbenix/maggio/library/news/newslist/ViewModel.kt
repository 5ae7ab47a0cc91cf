/*
 * Immutable snapshot of the news list screen, built only through the companion factories. Each
 * factory fixes all five flags for one state: loading, loaded, failed or refreshing. Only the
 * loaded and refreshing states show the grid and carry the feed.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?,
) {

    companion object {
        fun newLoadingViewModel(): ViewModel {
            // The spinner is suppressed while the shared update coordinator is already updating.
            val isProgressBarVisible =
                !RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.isUpdating
            return ViewModel(isProgressBarVisible, false, false, false, null)
        }

        fun newLoadedViewModel(feed: NewsFeed?): ViewModel {
            return ViewModel(false, false, true, false, feed)
        }

        fun newLoadingFailedViewModel(): ViewModel {
            return ViewModel(false, true, false, false, null)
        }

        fun newRefreshingViewModel(feed: NewsFeed?): ViewModel {
            return ViewModel(false, false, true, true, feed)
        }
    }
}
