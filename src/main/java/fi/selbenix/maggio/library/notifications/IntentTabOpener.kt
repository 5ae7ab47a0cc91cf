/*
 * Reads a tab id string from an Intent's extras and passes it to the callback; a missing extras
 * bundle or id skips the call.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

class IntentTabOpener(private val callback: (String) -> Unit) {
    fun openTabFromIntent(intent: Intent) {
        val tabId: String? = intent.extras?.getString(TAB_ID_KEY)
        tabId?.let { callback(it) }
    }

    fun checkTabIdFromIntent(intent: Intent) =
        intent.extras?.containsKey(TAB_ID_KEY) == true

    companion object {
        const val TAB_ID_KEY = "tab-id"
    }
}
