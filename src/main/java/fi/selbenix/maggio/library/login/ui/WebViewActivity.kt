/*
 * Shows a login page in a WebView and watches its navigations. The first navigation to a URL
 * starting with the app's login scheme is caught, handed back as the data of the result intent
 * with a custom result code, and the activity closes. Callers build the launch intent with
 * intent(), whose url and title extras are read back in onCreate.
 */
package fi.selbenix.maggio.library.login.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.joroistenlehti.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity

/**
 * Web view to perform user authentication, and obtain user token as a result.
 */
internal class WebViewActivity : OrientationControlActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = intent.getStringExtra(KEY_TITLE)
        setTitle(title)
        setContentView(R.layout.m_activity_web_login)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        webView = findViewById(R.id.login_web_view)
        val loginUrlScheme = getString(R.string.m_login_url_scheme)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Only URLs with the login-scheme prefix are caught, and all others get the
                // default WebView handling.
                return if (url != null && url.startsWith(loginUrlScheme)) {
                    onLoginUrlDetected(url)
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }
        }
        webView.loadUrl(intent.getStringExtra(KEY_URL) ?: "")
    }

    /**
     * Going up finishes without calling setResult, so no login URL is passed back.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Called when the web view navigates to a login URL. Passes the URL back as the data of the
     * result intent and closes the activity.
     */
    private fun onLoginUrlDetected(url: String) {
        // Reuses the launching intent, so the url and title extras travel back alongside the new
        // data.
        intent.data = Uri.parse(url)
        // Callers must compare against this custom code rather than RESULT_OK to detect a login.
        setResult(KEY_LOGIN_RESULT_CODE, intent)
        finish()
    }

    companion object {
        const val KEY_LOGIN_REQUEST_CODE: Int = 23459
        const val KEY_LOGIN_RESULT_CODE: Int = 98572345

        @JvmStatic
        fun intent(context: Context, url: String, title: String?): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TITLE, title)
            return intent
        }
    }
}
