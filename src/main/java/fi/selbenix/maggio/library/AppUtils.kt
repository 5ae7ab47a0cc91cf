package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent

object AppUtils {
    /**
     * Starts the app's launch activity in a fresh task and ends this process, so every component
     * is created again, e.g. on the newly chosen storage location.
     */
    @JvmStatic
    fun restartApp(activity: Activity) {
        // Without a launch intent this returns without restarting or exiting.
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(Intent.makeRestartActivityTask(launchIntent.component))
        // Ends this process so that the new task starts in a fresh one.
        Runtime.getRuntime().exit(0)
    }
}
