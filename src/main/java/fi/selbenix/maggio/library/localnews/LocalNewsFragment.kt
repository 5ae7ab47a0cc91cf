/*
 * Shows a tab group's local news as either an article list or a feed-selection editor, and
 * switches between the two. onCreate loads the user profile and tab group config, starts the
 * article HTTP server and creates the interactor. onCreateView binds the toolbar and builds the
 * editor presenter. updateViews then picks a screen from the saved feed id list and the editor
 * flag. The interactor reports new feeds through onUpdateContent, which pushes them into the list
 * controller on the UI thread. The list controller is built lazily in showNews, and onCreateView
 * drops it so it is rebuilt against the new root view.
 */
package fi.selbenix.maggio.library.localnews

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsListController
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.databinding.MLocalNewsContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import java.util.concurrent.Executors

class LocalNewsFragment : Fragment(),
    LocalNewsEditorPresenter.Listener,
    View.OnClickListener,
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener {

    /**
     * Root view of the current binding; showNews hands it to the list controller, so it must be
     * set before showNews runs.
     */
    private var rootView: View? = null
    private var title: TextView? = null
    private var editButton: Button? = null
    private var container: FrameLayout? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var localNewsContentDownloaderCoordinator: LocalNewsContentDownloaderCoordinator? = null
    /**
     * Source of the user's chosen local feed ids; an empty id list means the editor is shown
     * instead of news.
     */
    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> = Provider.localNewsFeedIdListManager
    private var uiConfiguration: UiConfiguration? = null
    /**
     * Tab group name from the fragment arguments; it also builds the feed API string and keys
     * CurrentTabListHolder entries.
     */
    private var tabGroupId: String? = null
    private var userProfile: UserProfile? = null
    private val tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.tabGroupConfigProvider
    private var tabGroupConfig: TabGroupConfig? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Built on first showNews with a matching tab configuration; set to null in onCreateView so a
     * recreated view gets a fresh controller.
     */
    var localNewsListViewController: NewsListController? = null
    var interactor: LocalNewsFeedInteractor? = null

    companion object {
        /**
         * Lives in the companion, so every instance shares it, and it is not reset when a fragment
         * is recreated.
         */
        private var isEditorVisible = false
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Puts the name in the arguments, which Android keeps when it recreates the fragment, and
         * onCreate reads it back from there.
         */
        fun create(tabGroupName : String) : LocalNewsFragment {
            return LocalNewsFragment().apply {
                arguments = Bundle().apply { putString(TAB_GROUP_NAME_KEY, tabGroupName) }
            }
        }
    }

    private fun disableEditButton() {
        editButton?.isEnabled = false
        // While disabled the button stays grey; enableEditButton only replaces the colour when an
        // accent colour is configured.
        editButton?.setTextColor(Color.LTGRAY)
    }

    private fun enableEditButton() {
        editButton?.isEnabled = true
        editButton?.let {
            // The accent colour is resolved for the current theme through the button's context.
            uiConfiguration?.colorsConfiguration?.colorAccent?.let { colorAccent ->
                it.setTextColor(colorAccent.colorForCurrentTheme(it.context))
            }
        }
    }

    /**
     * Any early return below (no activity, no id list or no tab configuration matching an id) also
     * skips the final interactor update.
     */
    private fun showNews() {
        enableEditButton()
        // The controller is built only once per view, and every reference it needs must be
        // non-null or it stays null.
        if (localNewsListViewController == null) {
            (activity ?: return).let { activity ->
                val ids = localNewsFeedIdListManager.get()?.let { it.ids } ?: return
                // Only the first profile tab whose identifier is among the chosen ids configures
                // the list.
                val tabConfiguration = userProfile?.tabConfigurations?.find { ids.contains(it.identifier) } ?: return

                val api = "https://feeds.example/${tabGroupId}"

                tabConfiguration.newsFeedConfig?.let { tabConfig ->
                    rootView?.let { rootView ->
                        NewsFeedProviderFactoryHolder.factory?.let { factory ->
                            factory.imageLoaderFactory(api)?.let { imageLoaderFactory ->
                                NewsFeedProviderFactoryHolder.factory?.let { factory ->
                                    factory.impressionBeaconPoster?.let { impressionBeaconPoster ->
                                        userProfile?.let { userProfile ->
                                            NewsAccess(
                                                        tabConfig.freeFullArticleAccess,
                                                        arrayOf(),
                                                        MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                                                        tabConfig.accessEntitlementsList
                                            ).let { newsAccess ->
                                                localNewsContentDownloaderCoordinator = NewsFeedProviderFactoryHolder.factory?.getLocalNewsContentCoordinator(api, tabConfiguration)

                                                localNewsListViewController = NewsListController(
                                                    rootView,
                                                    activity,
                                                    imageLoaderFactory,
                                                    null,
                                                    tabGroupId,
                                                    tabConfig,
                                                    newsAccess,
                                                    userProfile,
                                                    tabGroupId,
                                                    impressionBeaconPoster, {
                                                        // A pull-to-refresh runs an update only when online,
                                                        // and otherwise stops the refresh spinner at once.
                                                        runIfInternet(context, run = {
                                                            interactor?.update()
                                                        }) { localNewsListViewController?.cancelRefreshing() }
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Refreshes the feed even when the controller already exists, for example after the editor
        // closes.
        interactor?.update()
    }

    /**
     * The editor is always disposed first and then reopened if the shared flag is set, so it stays
     * open across view rebuilds; with no chosen ids the editor is forced.
     */
    private fun updateViews(scrollToTop: Boolean = false) {
        localNewsFeedIdListManager.get { idsList ->
            removeEditor()
            if (isEditorVisible) {
                showEditor()
            } else {
                if (idsList.ids.isEmpty()) {
                    showEditor()
                } else {
                    showNews()
                }
            }
        }

        // This runs outside the id-list callback, so it acts on whatever controller exists when
        // updateViews is called.
        if(scrollToTop){
            localNewsListViewController?.scrollToTop()
        }
    }

    /**
     * selectionDidChange is passed on as scrollToTop, so a changed selection scrolls the list back
     * to the top.
     */
    override fun onCloseButtonClicked(selectionDidChange: Boolean) {
        isEditorVisible = false
        updateViews(selectionDidChange)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no profile can be created, userProfile and uiConfiguration stay null, and showNews
        // and the edit button colour then do nothing.
        UserProfile.newInstance(context)?.let { profile ->
            userProfile = profile
            uiConfiguration = profile.uiConfiguration
        }

        tabGroupConfigProvider.get { provider ->
            tabGroupConfig = provider.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }

        // The fallback lambda returns no MRAID file when the factory has no provider.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        val scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
        val cpuExecutor = ExecutorPool.cpuExecutor

        httpServer =
            NewsArticleHttpServer(
                null,
                mraidFileProvider,
                scheduledExecutor,
                cpuExecutor,
                userProfile?.appConfig?.newsConfig
            )

        // The server is stopped in onDestroy, not onDestroyView, so it outlives view rebuilds.
        httpServer?.start()

        // The interactor exists only if the config callback above has already set tabGroupConfig
        // by this point.
        tabGroupConfig?.let { config ->
            interactor = LocalNewsFeedInteractor(config)
            interactor?.addListener(this)
        }

        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = MLocalNewsContainerBinding.inflate(inflater, container, false).apply {
            this@LocalNewsFragment.container = this.mLocalNewsContent
            this@LocalNewsFragment.editButton = this.localNewsToolbar.mLocalNewsEditButton
            this@LocalNewsFragment.title = this.localNewsToolbar.mLocalNewsTitle

            editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
            // An empty title is shown when no tab group config was found.
            title?.text = tabGroupConfig?.name ?: ""
            editButton?.setOnClickListener(this@LocalNewsFragment)
        }

        tabGroupConfig?.let {
            // checkNotNull throws IllegalStateException if the server or the content container is
            // missing.
            localNewsEditorPresenter = LocalNewsEditorPresenter(
                it,
                checkNotNull(httpServer),
                checkNotNull(this.container),
                AssetPackHtmlProvider
            )
        } ?: Log.error("Tab group config not set")

        localNewsEditorPresenter?.listener = this
        // Any controller bound to an earlier root view is torn down so showNews builds a new one
        // for this binding.
        localNewsListViewController?.onDestroyView()
        localNewsListViewController = null
        rootView = binding.root

        updateViews()

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any list controller still alive when the fragment is destroyed is torn down here as
        // well.
        localNewsListViewController?.onDestroyView()
        httpServer?.stop()
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the interactor for fresh content, which arrives in onUpdateContent.
        interactor?.update()
    }

    override fun onFailUpdatingContent(error: Exception) {
    }

    /**
     * Runs on whatever thread the interactor calls back on, so all view work is posted to the UI
     * thread.
     */
    override fun onUpdateContent(feed: NewsFeed) {
        tabGroupId?.let { tabGroupId ->
            val ids: Array<String> = localNewsFeedIdListManager.get()?.let { it.ids } ?: arrayOf()
            val tabConfigurations = userProfile?.tabConfigurations?.filter { ids.contains(it.identifier) } ?: listOf()

            // Adding the pair replaces any earlier entry for the same tab group id.
            CurrentTabListHolder.tabsConfiguration += tabGroupId to tabConfigurations.toTypedArray()
        }

        // If the fragment is detached, activity is null and the feed is not shown or downloaded.
        activity?.runOnUiThread {
            // Front images for every article are requested, and a feed without articles passes an
            // empty array.
            localNewsContentDownloaderCoordinator?.frontImagesDownloadCoordinator?.downloadFrontImages(feed.articles ?: arrayOf(), true)
            localNewsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
        }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    private fun showEditor() {
        localNewsFeedIdListManager.get { feedIds ->
            disableEditButton()
            isEditorVisible = true
            // An empty id list opens the empty-list screen, and otherwise the normal editor opens.
            localNewsEditorPresenter?.openEditorAt(if (feedIds.ids.isEmpty()) Screen.EMPTY_IDS_LIST else Screen.EDITOR)
        }
    }

    /**
     * Only the edit button registers this listener, so every click opens the editor.
     */
    override fun onClick(view: View?) {
        showEditor()
    }
}
