/*
 * Opens a URL carried in an Intent's extras with CommonIntentLauncher; the check method only tests
 * whether the key exists.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import fi.selbenix.common.CommonIntentLauncher

class IntentUrlOpener(private val context: Context) {

    fun openExternalUrlFromIntent(intent: Intent) {
        val url: String? = intent.extras?.getString(KEY_EXTERNAL_BROWSER_URL)
        url?.let { CommonIntentLauncher.openUrl(it, context) }
    }

    fun intentContainsExternalUrl(intent: Intent) =
        intent.extras?.containsKey(KEY_EXTERNAL_BROWSER_URL) == true

    companion object {
        /**
         * Same value as the extra key NotificationAlertPresenter puts on its launch intent.
         */
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
    }
}
