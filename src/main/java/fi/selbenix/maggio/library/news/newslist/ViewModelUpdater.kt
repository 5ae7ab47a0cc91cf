/*
 * Turns news feed provider callbacks into list ViewModel snapshots for a listener. Construction
 * registers with the provider, asks it to update, and at once posts a model built from the last
 * successful feed, or a loading model if there is none. Each later callback posts a loaded or
 * failed model, and once content is loaded the state never leaves it. onDestroy must be called to
 * unregister from the provider.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider

import java.lang.ref.WeakReference

internal class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProvider,
    listener: Listener,
    updateOnlyIfNoContent: Boolean
) : NewsFeedProvider.NewsFeedUpdateListener {

    /**
     * Held weakly so the updater does not keep the listener alive; once the listener is collected,
     * posts are silently dropped.
     */
    private val listener = WeakReference(listener)
    private var viewState = ViewState.VIEW_STATE_INITIAL_LOADING

    init {
        newsFeedProvider.addListener(this)
        newsFeedProvider.updateOnlyIfNoContent(updateOnlyIfNoContent)
        postInitialViewModel()
    }

    private fun postInitialViewModel() {
        val lastFeed = newsFeedProvider.lastSuccessfulUpdate
        if (lastFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, lastFeed)
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null)
        }
    }

    private fun postViewModelUpdate(viewState: ViewState, feed: NewsFeed?) {
        // After CONTENT_LOADED, loading or failure posts are ignored, so a failed refresh keeps
        // the shown feed instead of replacing it with the error view.
        if (this.viewState === ViewState.VIEW_STATE_CONTENT_LOADED && viewState !== ViewState.VIEW_STATE_CONTENT_LOADED) {
            return
        }

        val viewModel = when (viewState) {
            ViewState.VIEW_STATE_INITIAL_LOADING -> ViewModel.newLoadingViewModel()
            ViewState.VIEW_STATE_LOADING_FAILED -> ViewModel.newLoadingFailedViewModel()
            ViewState.VIEW_STATE_CONTENT_LOADED -> ViewModel.newLoadedViewModel(feed)
        }

        this.viewState = viewState

        val listener = listener.get()
        listener?.onViewModelUpdate(viewModel)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        when {
            feed != null -> postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, feed)
            else -> postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null)
        }
    }

    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED
    }

    interface Listener {
        fun onViewModelUpdate(model: ViewModel)
    }
}
