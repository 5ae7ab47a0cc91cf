/*
 * Reads the publisher_item_id extra from an intent and opens that news article through
 * NewsArticleOpener, tagged as navigation from a push notification. The check and getter let
 * callers test for or read the id without opening anything.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.widget.Toast
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

class IntentArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener
) {
    fun checkArticleFromIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.getString("publisher_item_id") != null
    }

    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        val extras = intent.extras ?: return null
        return extras.getString("publisher_item_id")
    }

    /**
     * Calls completion with false, without opening anything, when the extras or the id are
     * missing.
     */
    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit) {
        val extras = intent.extras
        if (extras == null) {
            completion(false)
            return
        }

        val articleId = extras.getString("publisher_item_id")
        if (articleId == null) {
            completion(false)
            return;
        }

        newsArticleOpener.openArticleId(
            articleId,
            null,
            PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION,
            false,
            true
        ) { isOpen ->
            if (!isOpen) {
                // A short toast tells the user the article could not be opened.
                Toast.makeText(
                    context,
                    "Unable to download article",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Completion receives the opener's result whether or not the toast was shown.
            completion(isOpen)
        }
    }
}
