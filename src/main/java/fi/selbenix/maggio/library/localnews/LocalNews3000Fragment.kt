/*
 * Shows, in one container, either a news list for the user's chosen local feeds or an editor for
 * choosing those feeds. onCreate loads the profile and tab group config, starts an article HTTP
 * server and creates an interactor. onCreateView inflates the toolbar and builds the editor
 * presenter, and onViewCreated posts updateViews to pick which screen to show. Feed data comes
 * back through onUpdateContent and is handed to the list controller on the UI thread. List refresh
 * requests and the global feeds notifier both call interactor.update, and every subscription goes
 * into disposeBag.
 */
package fi.selbenix.maggio.library.localnews

import android.content.ComponentCallbacks2
import android.content.Context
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
import androidx.fragment.app.FragmentActivity

import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UpdateNewsFeedsNotifier
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.util.concurrent.Executors

class LocalNews3000Fragment : Fragment(),
    LocalNewsEditorPresenter.Listener,

    View.OnClickListener,

    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener,
    UpdateNewsFeedsNotifier.UpdateNewsFeedsNotifierListener,
    ComponentCallbacks2 {

    /**
     * Started in onCreate and stopped in onDestroy; onCreateView force-unwraps it whenever a tab
     * group config exists, so onCreate must run first.
     */
    private var httpServer: NewsArticleHttpServer? = null
    /**
     * Holds the showNews subscriptions; it is cleared in onDestroyView so the next view does not
     * keep the old view's handlers.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Read from the arguments in onCreate; when it is null, "local" is passed to the list
     * controller instead.
     */
    private var tabGroupId: String? = null
    /**
     * The interactor and editor presenter are built only if this is non-null at the moment they
     * are created.
     */
    private var tabGroupConfig: TabGroupConfig? = null

    private val localNewsFeedIdListManager = Provider.localNewsFeedIdListManager
    private val tabGroupConfigProvider = Provider.tabGroupConfigProvider
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val updateNewsFeedsNotifier = UpdateNewsFeedsNotifier

    private var container: FrameLayout? = null
    private var editButton: Button? = null
    private var title: TextView? = null

    /**
     * A non-null value means showNews has already built the list; it is reset in onDestroyView so
     * a recreated view gets a fresh controller.
     */
    private var localNewsListViewController: News3000ListController? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var interactor: LocalNewsFeedInteractor? = null

    private var rootView: View? = null

    private var userProfile: UserProfile? = null
    private var uiConfiguration: UiConfiguration? = null
    /**
     * Kept only so onResume can refresh access; it stays null until showNews has run.
     */
    private var newsAccess: NewsAccess? = null

    /**
     * Called while the editor is open; enableEditButton undoes it.
     */
    private fun disableEditButton() {
        editButton?.isEnabled = false
        editButton?.setTextColor(Color.LTGRAY)
    }

    /**
     * The button is enabled even without an accent colour; in that case the early return leaves
     * its text colour as it was.
     */
    private fun enableEditButton() {
        editButton?.isEnabled = true
        val colorAccent: ColorGroup = kotlin.run {
            uiConfiguration?.colorsConfiguration?.colorAccent
        } ?: return
        editButton?.setTextColor(
            colorAccent.colorForCurrentTheme(
                editButton?.context
            )
        )
    }

    /**
     * Each early return leaves the edit button enabled but builds no list, so that case shows
     * nothing until updateViews runs again.
     */
    private fun showNews() {
        enableEditButton()

        if (localNewsListViewController != null) return

        val activity: FragmentActivity = getActivity() ?: return
        val idsManager: LocalNewsFeedIdListManager = localNewsFeedIdListManager.get() ?: return
        val ids: Array<String> = idsManager.ids ?: return

        // Only the first profile tab whose identifier is in ids drives the list: with ids
        // ["b","a"] and tabs a then b, tab a's config is used.
        val newsFeedConfiguration: NewsFeedClientConfiguration? =
            userProfile?.getTabConfigurations()?.firstOrNull { tabConfiguration ->
                ids.contains(tabConfiguration.identifier)
            }?.newsFeedConfig
        newsFeedConfiguration ?: return

        val rootView = rootView ?: return
        val userProfile = (userProfile ?: return)

        val newsAccess = NewsAccess(
            newsFeedConfiguration.freeFullArticleAccess,
            emptyArray(),
            MultiEntitlementsProviderHolder.multiEntitlementsProvider,
            newsFeedConfiguration.accessEntitlementsList
        ).also { this.newsAccess = it }

        val tabGroupId: String? = tabGroupId
        val viewController = News3000ListController(
            activity,
            newsAccess,
            userProfile,
            newsFeedConfiguration,
            tabGroupId ?: "local",
            tabGroupId,
            tabGroupId ?: "local",
            rootView,
            null,
            null,
            false,
            tabGroupConfig?.name,
            false,
            null,
            null,
            false,
        )
        // Refresh requests from the list go to the interactor, which answers through
        // onUpdateContent.
        viewController.requestFeedRefreshObservable.subscribeBy {
            interactor?.update()
        }.disposeIn(disposeBag)

        localNewsListViewController = viewController

        // Shows a refreshing state until the first feed arrives from the interactor.
        viewController.setViewModel(ViewModel.newRefreshingViewModel(null))
        viewController.viewDidAppear()
        interactor?.update()
        viewController.externalUrlOpenObservable.subscribeBy {
            context?.let { context: Context ->
                CommonIntentLauncher.openUrlInExternalBrowser(it.toString(), context)
            }
        }.disposeIn(disposeBag)
    }

    /**
     * removeEditor runs first so the editor and the list are never shown together. The visible
     * flag is checked before the ids, so an open editor stays open even when ids exist. With no
     * ids, showEditor opens the EMPTY_IDS_LIST screen.
     */
    private fun updateViews(shouldUpdateContent: Boolean = false) {
        localNewsFeedIdListManager.get { manager: LocalNewsFeedIdListManager ->
            removeEditor()

            when {
                isEditorVisible -> showEditor()
                manager.ids.isEmpty() -> showEditor()
                else -> showNews()
            }
        }

        // True only when the editor closes after the selection changed, so the list reloads and
        // scrolls to the top.
        if (shouldUpdateContent) {
            interactor?.update()
            localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null profile leaves userProfile and uiConfiguration null, so showNews returns early
        // and the edit button keeps its default colour.
        val profile: UserProfile? = UserProfile.newInstance(context)
        if (profile != null) {
            userProfile = profile
            uiConfiguration = profile.uiConfiguration
        }

        tabGroupConfigProvider.get { provider ->
            tabGroupConfig = provider.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }

        val factory = NewsFeedProviderFactoryHolder.factory
        // Without a factory, this falls back to a provider lambda that returns null.
        val mraidFileProvider = factory?.mraidFileProvider ?: { null }
        // Each fragment gets its own single-thread scheduled executor for the server, and the
        // server starts at once.
        httpServer =
            NewsArticleHttpServer(
                null,
                mraidFileProvider,
                Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.cpuExecutor,
                userProfile?.getAppConfig()?.newsConfig
            )
                .apply { start() }

        // The fragment registers itself so it receives onUpdateContent and onFailUpdatingContent.
        interactor = tabGroupConfig?.let { tabGroupConfig: TabGroupConfig ->
            LocalNewsFeedInteractor(tabGroupConfig)
                .apply { addListener(this@LocalNews3000Fragment) }
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        // Removed again in onDestroy, so feedsUpdated can arrive at any time between the two
        // calls.
        updateNewsFeedsNotifier.addListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers the choice of screen until the view is attached, after onCreateView has
        // set up the container and the presenter.
        view.post { updateViews(shouldUpdateContent = false) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false)
        this.container = binding.mLocalNewsContent
        binding.localNewsToolbar.apply {
            editButton = mLocalNewsEditButton
            title = mLocalNewsTitle
        }
        this.editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
        this.title?.text = tabGroupConfig?.name ?: ""
        this.editButton?.setOnClickListener(this)

        // Without a config, only the error is logged and the presenter stays null, so showEditor
        // and removeEditor do nothing.
        tabGroupConfig?.let { tabGroupConfig: TabGroupConfig ->
            val server = httpServer!!
            val c = this.container!!

            localNewsEditorPresenter = LocalNewsEditorPresenter(
                tabGroupConfig,
                server,
                c,
                AssetPackHtmlProvider
            )
        } ?: Log.error("Tab group config not set")
        localNewsEditorPresenter?.listener = this@LocalNews3000Fragment
        rootView = binding.root
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and unregistered in onDetach, which runs before super.onDetach while
        // requireContext still works.
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the entitlement-based access each time the fragment is resumed, but only after
        // showNews has created it.
        newsAccess?.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        updateNewsFeedsNotifier.removeListener(this)
        httpServer?.stop()
        disposeBag.clear()
    }

    override fun onDestroyView() {
        // The controller is told it disappeared before its view is destroyed. It is then set to
        // null so showNews builds a new one for the next view.
        localNewsListViewController?.viewDidDisappear()
        localNewsListViewController?.onDestroyView()
        localNewsListViewController = null
        disposeBag.clear()
        rootView = null
        this.container = null
        this.editButton = null
        this.title = null
        super.onDestroyView()
    }

    /**
     * Memory trim events are received but ignored.
     */
    override fun onTrimMemory(level: Int) {}

    override fun onFailUpdatingContent(error: Exception) {}

    /**
     * May run off the main thread, so the list is updated through runOnUiThread, and the update is
     * dropped if there is no activity. The map entry for tabGroupId is replaced with the profile
     * tabs whose identifiers are currently selected.
     */
    override fun onUpdateContent(feed: NewsFeed) {
        tabGroupId?.let {
            val ids = localNewsFeedIdListManager.get()?.ids ?: emptyArray()
            val configuractions =
                (userProfile?.getTabConfigurations()?.filter { tabConfig -> ids.contains(tabConfig.identifier) })
                    ?: emptyList()
            CurrentTabListHolder.tabsConfiguration += it to configuractions.toMutableList().toTypedArray()
        }
        activity?.runOnUiThread { localNewsListViewController?.onFeedUpdated(feed) }
    }

    /**
     * Only the edit button registers this listener, so any click opens the editor.
     */
    override fun onClick(view: View) {
        showEditor()
    }

    /**
     * Marks the editor as visible before opening it, so a later updateViews keeps showing the
     * editor.
     */
    private fun showEditor() {
        localNewsFeedIdListManager.get { manager: LocalNewsFeedIdListManager ->
            disableEditButton()
            isEditorVisible = true
            val screen = when {
                manager.ids.isNotEmpty() -> Screen.EDITOR
                else -> Screen.EMPTY_IDS_LIST
            }
            localNewsEditorPresenter?.openEditorAt(screen)
        }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    /**
     * An external notice that feeds changed triggers a reload through the interactor.
     */
    override fun feedsUpdated() {
        interactor?.update()
    }

    /**
     * Clears the flag so that updateViews shows the list, and reloads the content only if the
     * selection changed.
     */
    override fun onCloseButtonClicked(selectionDidChange: Boolean) {
        isEditorVisible = false
        updateViews(selectionDidChange)
    }

    companion object {
        // Shared by all instances so the editor state survives fragment recreation
        private var isEditorVisible = false

        /**
         * Keeps the tab group name in the arguments, where onCreate reads it for both
         * tabGroupConfig and tabGroupId.
         */
        fun create(tabGroupName: String): LocalNews3000Fragment {
            val fragment = LocalNews3000Fragment()
            val args = Bundle()
            args.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            fragment.arguments = args
            return fragment
        }

        private const val TAB_GROUP_NAME_KEY: String = "TAB_GROUP_NAME_KEY"
    }
}
