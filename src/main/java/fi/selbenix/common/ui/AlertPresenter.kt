/*
 * Shows a list of configured alert dialogs one after another. Each alert is shown or skipped based
 * on its nag type, its modification time and a stored last-shown timestamp. presentAlerts picks
 * the preferences store and handles the head of the list, passing a completion that recurses on
 * the rest, so the next alert comes only after the previous one is dismissed or skipped.
 * presentAlert stores the show time under a per-identifier key, and showAlert sets the button and
 * cancel handlers, exiting the process for quit-type alerts.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date

object AlertPresenter
{
    private fun presentAlert(context: Context, preferences: SharedPreferences, description: AlertDescription, completion: () -> Unit) {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val appVersion = packageInfo.versionCode
        val maxAppVersion = description.maxVersion

        val key = "lastshown ${description.identifier}"
        val lastShown = preferences.getLong(key, 0)
        val now = Date().time
        // Example: with ALWAYS, an alert last shown 4 minutes ago (240000 ms) stays hidden, while
        // one last shown 6 minutes ago passes the 300000 ms threshold; a never-shown alert reads 0
        // and always passes.
        val shouldShowDialogBecauseNeedToNag = (description.nagType == AlertDescription.NagType.ALWAYS && now - lastShown > 5 * 60 * 1000)
        val shouldShowDialogBecauseNeedToShowOnce = (description.nagType == AlertDescription.NagType.ONCE && lastShown == 0L)
        val shouldShowDialogBecauseNeedToShowOnAppQuit = (description.nagType == AlertDescription.NagType.ALWAYS_QUIT)
        // Any alert whose modified time is later than the stored timestamp is shown whatever its
        // nag type; a missing modified time counts as 0 and never triggers this.
        val shouldShowBecauseNewer = ((description.modified?.time ?: 0) > lastShown)

        if (maxAppVersion != null && appVersion > maxAppVersion)
        {
            // Too new version, don't show
            completion()
        }
        else
        {
            if (shouldShowDialogBecauseNeedToNag || shouldShowDialogBecauseNeedToShowOnce || shouldShowDialogBecauseNeedToShowOnAppQuit || shouldShowBecauseNewer)
            {
                showAlert(context, description, completion)
                // The timestamp is stored when the dialog is shown, before the user responds to
                // it.
                preferences.edit().putLong(key, now).apply()
            }
            else
            {
                completion()
            }
        }
    }

    private fun showAlert(context: Context, description: AlertDescription, completion: () -> Unit)
    {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(description.title)
        val buttonsTitles: Array<CharSequence> = description.buttons.map { it.title }.toTypedArray()
        // which indexes description.buttons in the same order the titles were mapped, so the
        // tapped title leads back to its button's action URL.
        dialogBuilder.setItems(buttonsTitles) { _, which ->
            description.buttons[which].actionUrl?.let {
                CommonIntentLauncher.openUrl(it.toString(), context)
            }
            if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT)
            {
                System.exit(0)
            }
            else
            {
                completion()
            }
        }
        dialogBuilder.setOnCancelListener {
            if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT)
            {
                System.exit(0)
            }
            else
            {
                completion()
            }
        }
        dialogBuilder.create().show()
    }

    fun presentAlerts(context: Context, alerts: List<AlertDescription>, prefsName: String? = null)
    {
        // An empty list ends the recursion.
        val alert = alerts.firstOrNull() ?: return

        // If a prefs name is provided, the preferences file is taken from context,
        // otherwise the legacy preferences are used.
        val prefs: SharedPreferences = prefsName?.let {
            context.getSharedPreferences(it, Context.MODE_PRIVATE)
        } ?: run {
            AndroidVersionUtils.legacyPreferences(context)
        }
        
        presentAlert(context, prefs, alert)
        {
            presentAlerts(context, alerts.drop(1), prefsName)
        }
    }
}
