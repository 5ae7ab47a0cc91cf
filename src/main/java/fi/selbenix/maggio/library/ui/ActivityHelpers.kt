/*
 * Shared activity helpers: one shows an optional dialog when access to an issue is refused, the
 * other opens the sign-in screen for a result. Both work on a caller-supplied Activity and keep no
 * state of their own. JvmName lets Java callers reach these functions through an ActivityHelpers
 * class.
 */
@file:JvmName("ActivityHelpers")

package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity

const val KEY_KEEP_CURRENT_PAGE = "keep_current_page"

fun onAccessNotAuthorized(
    activity: Activity,
    localeContext: LocaleContext
) {
    val resources = activity.resources
    // When this config flag is false the function does nothing and no feedback is shown.
    if (resources.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
        AlertDialog
                .Builder(activity)
                .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
                .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
                .setNegativeButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null)
                .setPositiveButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button)) { _, _ ->
                    val parseUri = Uri.parse(resources.getString(R.string.m_config_no_auth_dialog_ok_uri))
                    // Only the positive button does anything; it opens the configured URI with
                    // ACTION_VIEW, while the close button has a null listener and just dismisses.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, parseUri))
                }
                .show()
    }
}

/**
 * JvmOverloads lets Java callers omit the trailing data and bundle arguments.
 */
@JvmOverloads
fun startSignInForResult(activity: Activity, data: Uri? = null, bundle: Bundle? = null) {
    // Preview deployments sign in through AuthorLoginActivity, all others through LoginActivity;
    // data becomes the intent's URI either way.
    val intent = if (LibraryDeployment.isPreview()) {
        Intent(Intent.ACTION_VIEW, data, activity, AuthorLoginActivity::class.java)
    } else {
        Intent(Intent.ACTION_VIEW, data, activity, LoginActivity::class.java)
    }

    if (bundle != null) {
        intent.putExtras(bundle)
    }

    // The request code is fixed at 1, so onActivityResult handlers must match on 1.
    val requestCode = 1
    activity.startActivityForResult(intent, requestCode)
}
