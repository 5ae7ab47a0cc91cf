/*
 * Shows a privacy policy HTML asset in an MRAID web view and lets the page report the user's
 * consent back into the app. The page is served from a local HTTP server. newInstance arguments
 * supply the asset name and whether a close button is shown. onCreateView starts the server, wires
 * a MraidConsentListener into the wrapper, and loads a localhost URL whose fragment tells the page
 * the current consent state. Closing from the page, from the button or after failed setup all go
 * through the coordinator's closeFragment. onDestroy stops the server.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import fi.joroistenlehti.R
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.reader.Maggio

import java.util.concurrent.Executors

class PrivacyPolicyFragment : Fragment() {

    /**
     * Chooses between a toolbar with a close button and a transparent, toolbar-less view.
     */
    private var closeable: Boolean = false
    private lateinit var fileName: String
    /**
     * Kept so onDestroy can stop it.
     */
    private var httpServer: NewsArticleHttpServer? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var mraidConsentListener: MraidConsentListener? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val privacyPolicyConsentHolder = PrivacyPolicyConsentHolder
    /**
     * Read once when the fragment is constructed; a coordinator stored in the holder later is not
     * seen by this instance.
     */
    private val navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a file name the fragment asks to be closed and returns before reading closeable.
        fileName = arguments?.getString(POLICY_FILE_NAME_KEY) ?: run {
            close()
            return
        }
        closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the inflated root is not a LinearLayout, the fragment closes and shows no view.
        val root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, container, false) as? LinearLayout
        if (root == null) {
            close()
            return null
        }

        // Only checks that the asset exists; the page itself is fetched through the HTTP server
        // below. The empty root is returned while closing.
        if (AssetPackHtmlProvider.htmlFile(fileName) == null) {
            close()
            return root
        }

        // Falls back to a provider lambda returning null when no factory is registered.
        val mraidProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val cpuExecutor = ExecutorPool.cpuExecutor
        val server = NewsArticleHttpServer(
            null,
            mraidProvider,
            scheduler,
            cpuExecutor,
            null
        )
        // Started before the URL is built, because the URL needs the server's listening port.
        server.start()
        httpServer = server

        val keyValueStore = context?.let { Maggio.getGlobalKeyValueStore(it) }
        val mraidWebViewWrapper = MraidWebViewWrapper(
            requireContext(),
            keyValueStore!!,
            nativeRequestQueue
        )
        val webView: WebView = mraidWebViewWrapper.webView
        this.mraidWebViewWrapper = mraidWebViewWrapper
        webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        root.addView(webView)
        val privacyPolicyAsset = "global/app-assets/$fileName"
        val consent = privacyPolicyConsentHolder.privacyPolicyConsent as? PrivacyPolicyConsent
        // No consent object, or a user who has chosen, gets a fragment: no consent gives
        // "#no-consent", and a choice with hasConsent true gives "#has-consent". A consent object
        // with no choice made yet gets no fragment.
        val hash = if (consent == null || consent.userMadeAChoice) {
            "#" + if (consent?.hasConsent == true) "has-consent" else "no-consent"
        }
        else {
            ""
        }
        val serverUrl = "http://localhost:${httpServer?.getListeningPort()}/$privacyPolicyAsset${hash}"
        webView.settings.domStorageEnabled = true
        // The page's close request calls close(), so dismissal goes through the coordinator.
        mraidConsentListener = MraidConsentListener(consent) { close() }
        mraidWebViewWrapper.setListener(mraidConsentListener)

        webView.webViewClient = object : android.webkit.WebViewClient() {
            // Every navigation the page attempts opens outside this web view; true is returned
            // even when the context is gone, so the web view never follows the link.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val context = this@PrivacyPolicyFragment.context ?: return true
                CommonIntentLauncher.openUrl(url, context)
                return true
            }
        }

        val closeButton = root.findViewById<Button>(R.id.m_closeable_webview_close_button)
        val toolbar = root.findViewById<Toolbar>(R.id.m_closeable_webview_toolbar)
        // Closeable shows a localized close button. Otherwise the toolbar is hidden and both
        // backgrounds are made transparent so content behind shows through.
        if (closeable) {
            closeButton.visibility = View.VISIBLE
            closeButton.text = localeContext.getString(R.string.ui_close_button)
            closeButton.setOnClickListener { close() }
        }
        else {
            toolbar.visibility = View.GONE
            root.setBackgroundColor(Color.TRANSPARENT)
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
        // Loaded last, after the listener, client and visibility are set up.
        webView.loadUrl(serverUrl)

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // httpServer is null if onCreateView closed before starting it, and then nothing happens.
        httpServer?.stop()
    }

    private fun close() {
        // Does nothing if the holder had no coordinator when this fragment was created.
        navigationCoordinator?.closeFragment(this)
    }

    companion object {
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"

        /**
         * Passes values through arguments, which the fragment reads back in onCreate.
         */
        fun newInstance(fileName: String, closeable: Boolean): PrivacyPolicyFragment {
            val fragment = PrivacyPolicyFragment()
            val args = Bundle()
            args.putString(POLICY_FILE_NAME_KEY, fileName)
            args.putBoolean(CLOSEABLE_KEY, closeable)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Initialized during construction but first read in onCreateView, so declaring it last does
     * not leave it unset when used.
     */
    private val nativeRequestQueue = NativeRequestQueueProvider.nativeRequestQueue
}
