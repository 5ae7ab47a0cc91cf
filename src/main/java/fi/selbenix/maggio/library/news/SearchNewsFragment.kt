/*
 * Provides a news search screen. It builds a search bar, sends submitted queries to a search
 * interactor and shows the results in a news list controller. onCreate creates the interactor from
 * the fragment arguments and subscribes to its results. Each result feed is pushed into the list
 * controller, and the background colour changes depending on whether any items came back.
 * onCreateView wires up the search bar, and onViewCreated defers building the list controller to
 * the view's message queue. The last query and feed live in companion-level fields, so a recreated
 * view can restore them. Fragment-lifetime and view-lifetime subscriptions are kept in separate
 * disposable bags.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Also implements ComponentCallbacks2 so the context can deliver callbacks to it; it is registered
 * in onAttach and unregistered in onDetach.
 */
class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {
    private var userProfile: UserProfile? = null
    /**
     * Holds the interactor results subscription made in onCreate, so it outlives individual view
     * instances.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private val viewDisposeBag: CompositeDisposable = CompositeDisposable()
    private var toolBar: View? = null
    private var searchView: SearchView? = null
    /**
     * Stays null when the URL_SEARCH_TEMPLATE argument is missing; submitted queries then only
     * show the loading state.
     */
    var interactor: SearchNewsInteractor? = null
    private var newsAccess: NewsAccess? = null
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.tabGroupConfigProvider
    private var tabGroupConfig: TabGroupConfig? = null
    /**
     * Assigned only once the deferred configureListController succeeds, so every use before that,
     * or after a failed setup, is a null-safe no-op.
     */
    var newsListViewController: News3000ListController? = null
    private var tabGroupId: String? = null
    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

    /**
     * Returns without creating a controller if the activity, user profile, tab configurations, a
     * news tab or its feed config is missing.
     */
    private fun configureListController(rootView: View) {
        val activity = activity ?: return
        val userProfile = userProfile ?: return

        val tabConfigs = userProfile.tabConfigurations ?: return

        // Only the first tab flagged as a news tab is used; any later ones are ignored.
        val tabConfig: TabConfiguration = tabConfigs.firstOrNull { it.isNewsTab } ?: return

        val feedConfig = tabConfig.newsFeedConfig ?: return

        val newsAccess = NewsAccess(
            feedConfig.freeFullArticleAccess, emptyArray(), MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(),
            feedConfig.accessEntitlementsList
        )
        this.newsAccess = newsAccess

        // Falls back in order: searchFeedId, then the tab group argument, then the config name,
        // then "search". For example, a config without searchFeedId and the argument "news" gives
        // "news". If tabGroupConfig has not been delivered yet, the chain starts at the argument.
        val editionFeedId = tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"
        val newsListController = News3000ListController(
            activity, newsAccess, userProfile, feedConfig, "search", editionFeedId, editionFeedId,
            rootView, null, null, false, tabGroupConfig?.name, false,
            { article: NewsArticle ->
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                val opener = Provider.newsArticleOpenerFactory.value?.newArticleOpener()
                if (opener != null) {
                    // The article-click handler shows a loading model first; the opener's
                    // completion callback puts back an empty loaded model.
                    opener.openRemoteArticle(article) { _ ->
                        newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    }
                }
            },
            null
        )
        // On a pull-to-refresh request, the interactor is refreshed only when runIfInternet sees a
        // connection; otherwise the refresh spinner is cancelled.
        newsListController.requestFeedRefreshObservable.subscribeBy(onNext = {
            runIfInternet(context, run = {
                interactor?.refresh()
            }) {
                newsListViewController?.cancelRefreshing()
            }
        }).disposeIn(viewDisposeBag)
        newsListViewController = newsListController

        // Starts from an empty loaded model, then replays the shared last feed only when a query
        // is stored. This lets a recreated view show the previous results.
        newsListController.setViewModel(ViewModel.newLoadedViewModel(null))
        val currentFeed = currentFeed
        if (currentFeed != null && currentQuery.isNotEmpty()) {
            newsListController.onFeedUpdated(currentFeed)
        }

        newsListController.viewDidAppear()
        setInactiveColor()
        // External links open in the browser; the link is dropped if the fragment has no context
        // by then.
        newsListController.externalUrlOpenObservable.subscribeBy(onNext = { url ->
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
        }).disposeIn(viewDisposeBag)
    }

    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Returning true for empty text marks it handled after resetting the list to an
                // empty feed at the top. Non-empty text is only recorded as the current query and
                // does not start a search.
                return if (newText.isEmpty()) {
                    // Empty search string, clear any feeds or lingering error states.
                    newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    true
                } else {
                    currentQuery = newText
                    false
                }
            }

            // A search runs only on submit: loading state, interactor update, then focus leaves
            // the search field.
            override fun onQueryTextSubmit(query: String): Boolean {
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                interactor?.update(query)
                searchView.clearFocus()
                currentQuery = query
                return true
            }

        })
        return searchView
    }

    private fun customizeSearchView(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    /**
     * The library background marks the idle or empty-result state; setActiveColor is used when
     * results are shown.
     */
    private fun setInactiveColor() {
        context?.let {
            newsListViewController?.setBackgroundColor(ContextCompat.getColor(it, R.color.m_library_background))
        }
    }

    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
    }

    /**
     * Centred long toast with the localized empty-result message.
     */
    private fun showEmptyResultsToast() {
        val message = LocaleContextHolder.getLocaleContext().getString(R.string.ui_news_search_empty_result)
        val toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering on the context routes its configuration and memory callbacks to this
        // fragment.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // News 3000 doesn't update itself automatically in response to configuration changes.
        // The consuming code is expected to call News3000ListController.onConfigurationChanged.
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // userProfile is only assigned when newInstance returns one; otherwise
        // configureListController later exits early.
        UserProfile.newInstance(context)?.let { userProfile = it }

        // tabGroupConfig is filled in by the provider callback. The interactor below reads
        // tabGroupConfig?.searchFeedId at construction, so it gets null unless that callback has
        // already run.
        tabGroupConfigProvider.get { provider: TabGroupConfigProvider ->
            tabGroupConfig = provider.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        val searchUrlTemplate = arguments?.getString(URL_SEARCH_TEMPLATE)
        if (searchUrlTemplate != null) {
            interactor = SearchNewsInteractor(searchUrlTemplate, tabGroupConfig?.searchFeedId).also {
                // Each result reloads the list and scrolls to the top. It counts as empty only
                // when the feed and its items are non-null with zero items: a feed with 0 items
                // gives the inactive colour and a toast, while a null feed gives the active
                // colour. The feed is then stored in the shared field for replay.
                it.getContentAvailable().subscribeBy(onNext = { result ->
                    val feed = result.feed
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
                    newsListViewController?.onFeedUpdated(feed)
                    newsListViewController?.scrollToTop()
                    val items = feed?.items
                    if (feed != null && items != null && items.count() == 0) {
                        setInactiveColor()
                        showEmptyResultsToast()
                    } else {
                        setActiveColor()
                    }
                    currentFeed = feed
                }).disposeIn(disposeBag)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Here searchView is the inflated root layout; the actual SearchView widget is
        // searchViewMock.
        val searchView = inflater.inflate(R.layout.m_fragment_search_news, container, false)
        val searchViewMock = searchView.findViewById<SearchView>(R.id.m_search_news_search_view)
        val closeButton: Button? = searchView.findViewById(R.id.m_search_close_button)
        val toolbar = searchView.findViewById<View>(R.id.m_search_toolbar)
        toolbar.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        // Retain query on rotations
        searchViewMock?.setQuery(currentQuery, false)
        // Keeps the configured SearchView so onTabVisibilityChanged and onDestroy can reach it.
        this.searchView = configureSearchView(searchViewMock)

        val arguments = arguments
        // A background colour from the arguments wins over the theme's default background.
        val backgroundColor = arguments?.getParcelable<ColorGroup>(BACKGROUND_COLOR_KEY)
        if (backgroundColor != null) {
            searchView.setBackgroundColor(backgroundColor.colorForCurrentTheme(context))
        } else {
            searchView.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        }

        // Visibility is changed only when the argument was supplied; otherwise the layout's own
        // visibility for the button is kept.
        val showCloseButton = if (arguments?.containsKey(SHOW_CLOSE_BUTTON_KEY) == true) arguments.getBoolean(SHOW_CLOSE_BUTTON_KEY) else null
        if (showCloseButton != null) {
            closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE
        }

        val toolbarTintColor = arguments?.getParcelable<ColorGroup>(TOOLBAR_TINT_COLOR_KEY)
        // The tint from the arguments colours the close button text; without it, the default
        // foreground colour is used.
        if (toolbarTintColor != null && closeButton != null) {
            closeButton?.setTextColor(toolbarTintColor.colorForCurrentTheme(context))
        } else {
            closeButton?.setTextColor(ColorGroup.defaultForeground.colorForCurrentTheme(context))
        }

        closeButton?.setOnClickListener {
            // Closing asks the library presenter, if one is provided, to pop this fragment.
            Provider.libraryFragmentPresenter.value?.popFragment(this)
        }
        closeButton?.text = localeContext.getString(R.string.ui_close_button)
        return searchView
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        // Tells the list controller it has gone out of view before the fragment-lifetime
        // subscription is cleared.
        newsListViewController?.viewDidDisappear()
        // Clears subscriptions but keeps the bag usable. The view's subscriptions are held in a
        // separate bag that onDestroyView clears.
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Dropping the reference makes later onTabVisibilityChanged calls no-ops until a new view
        // is created.
        searchView = null
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Matches the registration made in onAttach.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onTabVisibilityChanged(tabVisible: Boolean) {
        if (tabVisible) {
            val searchQuery = searchView?.query
            // Only when both the box and the stored query are empty, the SearchView is iconified
            // and then de-iconified, so it reopens expanded.
            if (searchQuery != null && searchQuery.isEmpty() && currentQuery.isEmpty()) {
                searchView?.isIconified = true
                searchView?.isIconified = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Defer list setup to the view's message queue
        view.post {
            // Runs after the view has been laid out, which is why the list controller is null
            // during onViewCreated itself.
            configureListController(rootView = view)
        }
    }

    override fun onTrimMemory(level: Int) {
    }

    companion object {
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val BACKGROUND_COLOR_KEY = "BACKGROUND_COLOR_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * These companion fields are shared by every instance and persist for the process's
         * lifetime; this is how the query and results survive rotation.
         */
        private var currentFeed: NewsFeed? = null
        private var currentQuery: String = ""

        /**
         * Optional values are written only when non-null. Their absence from the bundle is what
         * makes onCreateView fall back to defaults or to the layout's settings.
         */
        fun create(urlSearchTemplate: String,
                   tabGroupName: String,
                   backgroundColor: ColorGroup? = null,
                   showCloseButton: Boolean? = null,
                   toolBarTintColor: ColorGroup? = null): SearchNewsFragment {

            val fragment = SearchNewsFragment()
            val arguments = Bundle()
            arguments.putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
            arguments.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            backgroundColor?.let {
                arguments.putParcelable(BACKGROUND_COLOR_KEY, it)
            }
            showCloseButton?.let {
                arguments.putBoolean(SHOW_CLOSE_BUTTON_KEY, it)
            }
            toolBarTintColor?.let {
                arguments.putParcelable(TOOLBAR_TINT_COLOR_KEY, it)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
