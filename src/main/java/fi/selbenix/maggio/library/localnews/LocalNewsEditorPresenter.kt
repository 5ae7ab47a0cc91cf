/*
 * Shows a local news feed selection editor as an HTML page inside an MraidWebViewWrapper placed in
 * the given container, with the page files taken from the asset pack and served through the local
 * HTTP server. openEditorAt picks the editor page or the empty-list page, records the IDs saved at
 * that moment, builds the web view and adds it to the container. The page reports back in two
 * ways: JavaScript interface calls save ID lists through onSaveIdList, and custom callback URLs
 * close the view or switch to the editor. selectionDidChange carries the result of the last save
 * to listener when the page closes, and dispose detaches and releases the web view.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Implements the JavaScript interface listener, so save calls made by the page's script arrive at
 * onSaveIdList.
 */
class LocalNewsEditorPresenter(
    private val tabGroup: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val containerView: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider
) : LocalNewsEditorJavascriptInterface.Listener {

    private val context = containerView.context
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private val globalKeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.nativeRequestQueue
    private val localNewsFeedIdListManager = Provider.localNewsFeedIdListManager

    /**
     * The IDs stored when the editor was opened. They are filled in through the manager callback,
     * so they may still be null when a save arrives; null compared with any array is not equal,
     * which marks the selection as changed.
     */
    private var initialIds: Array<String>? = null
    /**
     * Set on each save, reported and cleared by the close callback, and cleared again each time
     * the editor opens.
     */
    private var selectionDidChange = false

    var listener: Listener? = null

    /**
     * Disk reads run on fsExecutor and web view calls are moved back to uiExecutor.
     */
    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor = ExecutorPool.uiExecutor

    private val assetPack = AssetPackHolder.assetPack

    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()

    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    /**
     * This is null unless both a user profile and a push config exist, and in that case saves
     * enable no topics.
     */
    private val pushNotificationSettings: PushNotificationSettings? = run {
        val config = PushNotificationConfigProviderHolder.pushNotificationConfigProvider.pushNotificationConfig
        if (userProfile != null && config != null) {
            PushNotificationSettings(
                userProfile = userProfile,
                pushNotificationConfig = config
            )
        } else {
            null
        }
    }

    /**
     * Runs inside the manager callback: it compares against the snapshot, persists the list and
     * turns on push topics. Order counts, so a snapshot of ["a","b"] and a save of ["b","a"] set
     * selectionDidChange to true.
     */
    override fun onSaveIdList(ids: Array<String>) {
        localNewsFeedIdListManager.get { manager ->
            selectionDidChange = !initialIds.contentEquals(ids)
            manager.save(ids)
            ids.forEach {
                enablePushTopicFromTabId(it)
            }
        }
    }

    /**
     * Only a tab configuration whose identifier equals the saved ID and that has a
     * relatedPushTopicId enables a topic. Topics are only switched on here, never off.
     */
    private fun enablePushTopicFromTabId(tabId: String) {
        val tabConfiguration = userProfile?.tabConfigurations?.firstOrNull {
            it.identifier == tabId
        }

        tabConfiguration?.relatedPushTopicId?.let {
            pushNotificationSettings?.setTopicEnabled(
                id = it,
                value = true
            )
        }
    }

    /**
     * Registers the JavaScript bridge, then reads the file on the file system executor and loads
     * it on the UI executor. It returns without loading if the file, the asset directory or the
     * file's parent is null. The bridge is registered before the last two checks.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(wrapper: MraidWebViewWrapper?, file: File?) {
        if (file == null) return
        wrapper?.webView?.addJavascriptInterface(
            LocalNewsEditorJavascriptInterface(this),
            "RichieAndroidPaywallJSI"
        )

        val assetsDirFile = File(assetPack?.assetsDir ?: return)
        val parentFile = File(file.parent ?: return)
        // Example: assets dir /a/assets and file /a/assets/paywall/x.html give the relative path
        // paywall/. If the parent is not under the assets dir, URI.relativize returns the parent's
        // URI unchanged.
        val fileLocalPath = assetsDirFile.toURI().relativize(
            parentFile.toURI()
        )

        val assetCommonUrl = "http://localhost:${httpServer.getListeningPort()}/global/app-assets/${fileLocalPath}"

        fsExecutor.execute {
            // If the file cannot be read, an empty page is still loaded, replacing whatever was
            // shown.
            val html = Helpers.loadStringFromDisk(file) ?: ""
            uiExecutor.execute {
                wrapper?.webView?.loadDataWithBaseURL(
                    assetCommonUrl,
                    html,
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    ""
                )
            }
        }
    }

    /**
     * Creates the wrapper, styles it, wires the callbacks and starts loading htmlFile before
     * returning. The caller then adds the web view to the container.
     */
    private fun webView(htmlFile: File?): MraidWebViewWrapper {

        val wrapper =
            MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        wrapper.webView.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            background = ColorDrawable(Color.WHITE)
            settings.domStorageEnabled = true
        }

        wrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onPageCommitVisible(view: WebView, url: String) = Unit

            // Returning true means the URL was handled here, and returning false leaves it to the
            // wrapper. The close and open-editor URLs are matched exactly. Other localhost URLs
            // load in this view, and anything else, including a malformed URL that makes the host
            // lookup fail, returns false.
            override fun contentInterceptedByClient(url: String): Boolean {
                when (LocalNewsEditorWebViewCallbacks.onCallback(url)) {
                    LocalNewsEditorWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        listener?.onCloseButtonClicked(
                            selectionDidChange = selectionDidChange
                        )

                        // Cleared after reporting, so a second close without a new save reports
                        // false.
                        selectionDidChange = false
                    }
                    LocalNewsEditorWebViewCallbacks.Callback.OPEN_EDITOR -> {
                        // This replaces the current page in the same web view.
                        showEditor()
                    }
                    else -> {
                        // Localhost URLs are loaded in this web view, others are left to the wrapper
                        if (runCatching { URL(url).host }.getOrNull() == "localhost") {
                            wrapper.webView.loadUrl(url)
                        } else {
                            return false
                        }
                    }
                }

                return true
            }

            override fun onEventReceived(
                eventName: String?,
                eventData: String?
            ) {
                // Page events go to the shared HTTP event processor with null as the third
                // argument.
                webViewHttpEventProcessor.processEvent(eventName, eventData, null)
            }

            // The remaining wrapper callbacks are deliberately no-ops for this screen.
            override fun onSetConsent(consentJson: String) = Unit

            override fun onClose() = Unit

            override fun onSetSwipingEnabled(enabled: Boolean) = Unit

            override fun onProgressChanged(view: WebView, newProgress: Int) = Unit

            override fun onShowCustomView(
                view: View,
                callback: WebChromeClient.CustomViewCallback
            ) = Unit

            override fun onHideCustomView() = Unit

            override fun onConsoleMessage(engineMessage: String?) = Unit

            override fun onLinkClicked(url: String?) = Unit

            override fun skipOverrideUrlLoading(
                view: View,
                url: String
            ): Boolean = false

            override fun shouldInterceptRequest(
                view: WebView,
                url: String
            ): WebResourceResponse? = null

            override fun onOpenSignIn() = Unit

            override fun onWebViewLoaded(loadSuccess: Boolean) = Unit

            override fun onWebViewLoadFailed(
                statusCode: Int,
                errorMessage: String?,
                url: String?
            ) = Unit

        })

        loadHtmlFile(wrapper, htmlFile)

        return wrapper
    }

    private fun showEditor() {
        val htmlAssetName = tabGroup.feedSelectionEditorHTMLAsset
        // A missing asset name is logged, while a null file from htmlProvider is silently ignored
        // by loadHtmlFile.
        if (htmlAssetName == null) {
            Log.error("Unable to find required html file name.")
            return
        }
        val editorHtml = htmlProvider.htmlFile(htmlAssetName)
        loadHtmlFile(mraidWebViewWrapper, editorHtml)
    }

    fun dispose() {
        // The view is detached from the container before the wrapper is disposed, and then the
        // reference is dropped so openEditorAt builds a fresh one.
        containerView.removeView(mraidWebViewWrapper?.webView)
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
    }

    /**
     * Both asset names must be configured even though only one is used. Any missing name or file
     * is logged and aborts the call before any state changes.
     */
    fun openEditorAt(screen: Screen) {
        val noLocalSubsHtmlName = tabGroup.feedSelectionNoFeedsHTMLAsset
        if (noLocalSubsHtmlName == null) {
            Log.error("Unable to find required html file name.")
            return
        }
        val editorHtmlName = tabGroup.feedSelectionEditorHTMLAsset
        if (editorHtmlName == null) {
            Log.error("Unable to find required html file name.")
            return
        }

        val screenFile = when (screen) {
            Screen.EDITOR -> editorHtmlName
            Screen.EMPTY_IDS_LIST -> noLocalSubsHtmlName
        }
        val file = htmlProvider.htmlFile(screenFile)
        if (file == null) {
            Log.error("Unable to find required html files.")
            return
        }

        // The flag is reset and the ID snapshot taken before the page is built, so saves from the
        // new page compare against the list as it was at open time.
        selectionDidChange = false
        localNewsFeedIdListManager.get { this.initialIds = it.ids }

        mraidWebViewWrapper = webView(file)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // This replaces the white background set in webView with a transparent one.
        mraidWebViewWrapper?.webView?.apply {
            layoutParams = params
            setBackgroundColor(Color.TRANSPARENT)
        }

        containerView.addView(mraidWebViewWrapper?.webView)
    }

    interface Listener {
        /**
         * Fires when the 'close' button in the local news ID editor screen is clicked, with information on whether or not the selection changes since
         * the local news editor screen was opened
         */
        fun onCloseButtonClicked(selectionDidChange: Boolean)
    }
}
