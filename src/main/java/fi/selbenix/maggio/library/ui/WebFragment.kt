/*
 * A fragment that shows one web page, whose address comes from its arguments, in a web view held
 * by a wrapper. If the user has a login token and the arguments name a fragment key, the token is
 * added to the address as the URL fragment "key=token". The fragment registers as a login state
 * listener in onCreate and removes itself in onDestroy. Each login change reloads the page, so the
 * token is added or dropped. Links are first offered to the universal link opener, and new windows
 * opened by a user tap go to an external intent. createWebFragment builds the arguments that
 * onCreate reads.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import fi.selbenix.ads.WebViewWrapper
import fi.selbenix.ads.WebViewWrapperFactory
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment, LoginStateProvider.Listener {
    private var contentUrl: String? = null

    private var position: Int = 0

    override fun getPosition() = position

    private var urlContentTokenFragmentKey: String? = null

    private var webViewWrapper: WebViewWrapper? = null

    /**
     * Returns the url unchanged unless both a token and a fragment key exist. encodedFragment
     * replaces any fragment the url already has. For example, key "t" and token "a=b" become the
     * fragment "t=a%3Db", because both parts are encoded with Uri.encode.
     */
    private fun decorateUrlIfNeeded(url: String): String {
        var urlToLoad = url

        val loginStateProvider = Provider.loginStateProvider.get()

        val userToken = loginStateProvider?.currentToken
        // Copied into a local so the null check below smart-casts; the mutable property itself
        // could not be smart-cast.
        val urlContentTokenFragmentKey = urlContentTokenFragmentKey

        if (userToken != null && urlContentTokenFragmentKey != null) {
            val uri = Uri.parse(url)
            val uriBuilder = uri.buildUpon()

            uriBuilder.encodedFragment("${Uri.encode(urlContentTokenFragmentKey)}=${Uri.encode(userToken)}")

            urlToLoad = uriBuilder.build().toString()
        }

        return urlToLoad
    }

    /**
     * Loads a blank page first and then the given url on the next main looper pass.
     */
    private fun forceReload(urlToLoad: String) {
        // The blank page in between means the next load always starts from a different document.
        // Without it, a url that differs only in its fragment would count as a same-document
        // navigation and would not load the page again.
        webViewWrapper?.loadUrl("about:blank")

        // The wrapper is read again when the posted block runs, so nothing loads if onDestroy has
        // set it to null by then.
        AndroidVersionUtils.mainLooperHandler().postDelayed(0) { webViewWrapper?.loadUrl(urlToLoad) }
    }

    private fun loadUrl() {
        contentUrl?.let {
            val urlToLoad = decorateUrlIfNeeded(it)

            // A null url means this web view has loaded nothing yet, so a plain load is enough.
            val existingPageUrl = webViewWrapper?.getView()?.url
            if (existingPageUrl != null) {
                // A page is already loaded, so the new url is loaded through a forced reload.
                forceReload(urlToLoad)
            } else {
                webViewWrapper?.loadUrl(urlToLoad)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, contentUrl stays null and loadUrl does nothing.
        arguments?.let {
            contentUrl = it.getString(KEY_CONTENT_URL)
            position = it.getInt(KEY_POSITION)
            urlContentTokenFragmentKey = it.getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)
        }

        // This can fire before onCreateView creates the wrapper; loadUrl then does nothing because
        // of its safe calls.
        Provider.loginStateProvider.get { it.addLoginStateListener(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an activity there is no view, and no page is loaded.
        val activity = this.activity ?: return null

        // When the view is created again, the previous wrapper is disposed before it is replaced.
        webViewWrapper?.dispose()
        webViewWrapper = WebViewWrapperFactory.webViewWrapper(activity, null, transparentWebViewBackground = true).apply {
            val webViewClient = object : WebViewClient() {
                // Returns true, which keeps the web view from loading the url, only when the
                // opener returns something other than NOT_HANDLED. A missing opener or a null
                // result lets the web view load the url itself.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val universalLinkOpener = Provider.universalLinkOpener.value
                    val result = if (universalLinkOpener != null) {
                        Log.info("Trying to open URL from URL based section front: $url")
                        universalLinkOpener.tryToOpenUniversalLink(url) { } ?: SelectionItemAction.NOT_HANDLED
                    } else {
                        SelectionItemAction.NOT_HANDLED
                    }
                    return result != SelectionItemAction.NOT_HANDLED
                }
            }
            this.getView().webViewClient = webViewClient

            // Multiple window support must be on for onCreateWindow below to be called.
            getView().settings.setSupportMultipleWindows(true)
            getView().settings.domStorageEnabled = true
            getView().webChromeClient = object : WebChromeClient() {
                // For a user tap, the tapped link is opened outside the app, and returning false
                // creates no new window. Other requests use the default handling.
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    if (isUserGesture) {
                        val href = view?.hitTestResult?.extra

                        if (href != null) {
                            CommonIntentLauncher.openUrl(href, activity)
                        }

                        return false
                    }

                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }
            }
        }

        // Runs only after both clients are set, so the first load already uses them.
        loadUrl()

        return webViewWrapper?.getView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters before disposing, so a login change can no longer reach a disposed wrapper.
        Provider.loginStateProvider.get { it.removeLoginStateListener(this) }

        webViewWrapper?.dispose()
        webViewWrapper = null
    }

    /**
     * Two tabs count as equal when their contentUrl values match; position and token key are not
     * compared.
     */
    override fun matches(tabConfiguration: TabConfiguration) = contentUrl == tabConfiguration.contentUrl

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) = loadUrl()

    /**
     * Scrolls the web view back to its top-left corner.
     */
    override fun resetScroll() {
        webViewWrapper?.getView()?.scrollTo(0,0)
    }

    companion object {
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_POSITION = "position"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"

        /**
         * If urlContentTokenFragmentKey is null, it is stored as null, getString returns null in
         * onCreate, and the url is never decorated.
         */
        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource?,
            updateFrontTab: Boolean?,
            urlContentTokenFragmentKey: String?
        ): WebFragment {
            return WebFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_CONTENT_URL, contentUrl)
                    putInt(KEY_POSITION, position)
                    navigationSource?.let { putSerializable(KEY_NAVIGATION_SOURCE, it) }
                    updateFrontTab?.let { putBoolean(KEY_UPDATE_FRONT_TAB, it) }
                    putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)
                }
            }
        }
    }
}
