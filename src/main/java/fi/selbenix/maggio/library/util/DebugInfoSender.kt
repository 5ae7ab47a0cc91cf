/*
 * Builds a mail intent whose body is the app info text and starts it from the given context, so
 * the user can send debug details through a mail app.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.Intent
import android.net.Uri

import fi.selbenix.maggio.library.model.AppInfoProviderHolder

class DebugInfoSender(private val context: Context) {

    fun sendDebugInfo() {
        val appInfoProvider = AppInfoProviderHolder.appInfoProvider

        // Nothing happens while the holder has no provider; the mail body is the provider's
        // toString result.
        appInfoProvider?.toString()?.let { appInfoString ->
            val intent = Intent(Intent.ACTION_SENDTO)
            // The mailto data restricts the chooser to mail apps.
            intent.data = Uri.parse("mailto:support@vendor.example")
            intent.putExtra(Intent.EXTRA_EMAIL, "support@vendor.example")
            intent.putExtra(Intent.EXTRA_SUBJECT, "Send debug info to developer")
            intent.putExtra(Intent.EXTRA_TEXT, appInfoString)
            // NEW_TASK lets startActivity work when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
