/*
 * Reports an article share: when a broadcast arrives, each ComponentName extra is resolved through
 * the PackageManager to its app label, which is passed with currentArticle to onArticleShared.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import fi.selbenix.maggio.library.event.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Must be set before the share broadcast arrives. It is cleared after the first reported
         * share, so a later ComponentName reports null unless it is set again.
         */
        var currentArticle: NewsArticle? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (context == null) return

        intent.extras?.keySet()?.forEach { key ->
            try {
                val value = intent.extras?.get(key)
                if (value is ComponentName) {
                    val pm = context.packageManager
                    // Any failure here, such as an unknown package, is silently skipped for that
                    // key, and currentArticle then stays set.
                    val details = pm.getApplicationInfo(value.packageName, PackageManager.GET_META_DATA)
                    val name = pm.getApplicationLabel(details)

                    onArticleShared(name.toString(), currentArticle)
                    currentArticle = null
                }
            } catch (e: Exception) {
            }
        }
    }
}
