/*
 * Decides when to ask for an app review and shows the dialog. `opportunityToDisplayPrompt` first
 * enforces a cool-down since the last prompt. It then checks the most recent launches against the
 * launch criterion and compares the issues-read count from ReviewPromptTracker with its threshold.
 * If either check passes, `showPrompt` builds an AlertDialog whose positive button opens the store
 * page, and the tracker records a prompt only after the dialog has shown.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import java.util.Calendar

class ReviewPromptManager(private val config: ReviewPromptConfig,
                          sharedPreferences: SharedPreferences) {
    val tracker = ReviewPromptTracker(config.appLaunches.times * 2, sharedPreferences)

    companion object {
        // Shared instance slot; it stays null until some caller assigns it.
        var configuredInstance: ReviewPromptManager? = null
    }

    private fun showPrompt(context: Context) {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // If no app handles the market scheme, the ActivityNotFoundException below is
                    // logged and the dialog is still dismissed.
                    val uri: Uri = Uri.parse("market://details?id=${context.packageName}")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        ContextCompat.startActivity(context, goToMarket, null)
                    } catch (e: ActivityNotFoundException) {
                        Log.error("Unable to open play store for review")
                    }
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.dismiss()
                }
            }
        }

        val appName = AppInfoProviderHolder.appInfoProvider?.appName

        val textConfig = config.textConfig
        // The `{{appname}}` placeholder in the title becomes the app name, or an empty string when
        // no provider or name is set.
        val builder = AlertDialog.Builder(context)
                .setTitle(textConfig.title.replace("{{appname}}", appName.orEmpty()))
                .setMessage(textConfig.message)
                .setPositiveButton(textConfig.yesText, listener)
                .setNegativeButton(textConfig.noText, listener)

        try {
            builder.create().show()
            // Reached only if `show` did not throw, so a failed display is not counted as a
            // prompt.
            tracker.onPromptRequested()
        } catch (e: Exception) {
            Log.error("Error trying to show the review prompt")
        }
    }

    fun opportunityToDisplayPrompt(activity: Context) {
        val lastPromptDate = tracker.getLastPromptDate()
        if (lastPromptDate != null) {
            val dateFromConfig = Calendar.getInstance()
            // Example: with a 7-day minimum, a prompt 3 days ago is later than now minus 7 days,
            // so the method returns.
            dateFromConfig.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)
            if (lastPromptDate > dateFromConfig.time) {
                return
            }
        }

        val appLaunchDates = tracker.getAppLaunches()
        var filteredAppLaunchDates = appLaunchDates
        if (appLaunchDates.size > config.appLaunches.times) {
            // Keeps only the last `times` launches. With times=3 and 5 recorded launches, elements
            // 2 to 4 remain.
            filteredAppLaunchDates = appLaunchDates.subList(filteredAppLaunchDates.size - config.appLaunches.times, appLaunchDates.size)
        }

        var meetLaunchesCriteria = false
        val firstExaminedAppLaunch = filteredAppLaunchDates.firstOrNull()
        if (firstExaminedAppLaunch != null) {
            val dateFromConfig = Calendar.getInstance()
            dateFromConfig.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)
            // The oldest kept launch must lie within `periodDays`. With times=3 and periodDays=7,
            // it is met if the third-latest launch was 5 days ago, but not if it was 10 days ago.
            if (filteredAppLaunchDates.size >= config.appLaunches.times && firstExaminedAppLaunch >= dateFromConfig.time) {
                meetLaunchesCriteria = true
            }
        }

        val meetIssuesReadCriteria = tracker.getIssuesRead() >= config.editionsIssuesRead

        // Either criterion alone is enough to show the prompt.
        if (meetLaunchesCriteria || meetIssuesReadCriteria) {
            showPrompt(activity)
        }
    }
}
