package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.joroistenlehti.R

/**
 * Uses a swipe refresh layout as an indicator that remote data is being updated.
 *
 * Listens to the shared remote data update coordinator (started/finished events) and changes
 * the indicator visibility at once. Pull to refresh is not handled.
 */
class RemoteDataUpdatingIndicatorController(private val remoteDataLoadingIndicatorView: SwipeRefreshLayout?,
                                            context: Context) : RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {

    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator

    init {
        // The same offset is used for start and end, so the indicator stays at one fixed position.
        val offset = context.resources.getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position)
        remoteDataLoadingIndicatorView?.setProgressViewOffset(false, offset, offset)

        // Registering and then syncing once shows an update that was already running before this
        // controller existed.
        remoteDataUpdateCoordinator.addListener(this)
        updateIndicator()
    }

    private fun updateIndicator() {

        // A null view is allowed; the controller then only listens and changes nothing.
        if (remoteDataLoadingIndicatorView == null) {
            return
        }

        // Both events lead here and read the current state, so repeated or out-of-order events are
        // harmless.
        if (remoteDataUpdateCoordinator.isUpdating) {
            remoteDataLoadingIndicatorView.visibility = View.VISIBLE
            remoteDataLoadingIndicatorView.isRefreshing = true
        } else {
            remoteDataLoadingIndicatorView.visibility = View.GONE
            remoteDataLoadingIndicatorView.isRefreshing = false
        }
    }

    override fun onFinishedUpdatingData() {
        updateIndicator()
    }

    override fun onStartedUpdatingData() {
        updateIndicator()
    }
}
