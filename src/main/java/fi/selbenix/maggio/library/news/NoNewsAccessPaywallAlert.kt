/*
 * Shows a cancelable alert saying the user has no news access. Its title and text come from the
 * paywall configuration when set, otherwise from localized defaults. A sign-in button appears only
 * when credentials are available.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import androidx.appcompat.app.AlertDialog
import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.model.NoNewsAccessPaywallConfiguration
import fi.selbenix.maggio.library.ui.SignInCallbacks

internal fun showNoNewsAccessPaywallAlert(
    context: Context,
    localeContext: LocaleContext,
    noNewsAccessView: NoNewsAccessPaywallConfiguration?,
    haveCredentials: Boolean,
    callbacks: SignInCallbacks?
) {
    val alertBuilder = AlertDialog.Builder(context)
    // Title and text fall back separately, so a configuration may mix a configured title with the
    // default message.
    val title = noNewsAccessView?.title ?: localeContext.getString(R.string.ui_news_no_access_title)
    val text = noNewsAccessView?.text ?: localeContext.getString(R.string.ui_news_no_access_message)

    alertBuilder
        .setTitle(title)
        .setMessage(text)
        .setCancelable(true)

    // Without credentials the dialog has no button and can only be dismissed.
    if (haveCredentials) {
        val neutralButtonText = localeContext.getString(R.string.ui_login_sign_in)
        alertBuilder.setNeutralButton(neutralButtonText) { _, _ -> callbacks?.showLogin() }
    }
    // Any exception while creating or showing the dialog is logged and swallowed, so the caller
    // never sees it.
    try {
        alertBuilder.create().show()
    } catch (e: Exception) {
        Log.error(e)
    }
}
