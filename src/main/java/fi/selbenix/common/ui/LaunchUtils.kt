/*
 * Returns true only when the activity is not its task's root and its intent is a launcher MAIN
 * intent, as when a launcher start lands in an existing task.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils
{
    fun isTryingToLaunchNewMainActivity(activity: Activity) : Boolean
    {
        return if (!activity.isTaskRoot && activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER) && activity.intent.action != null && activity.intent.action == Intent.ACTION_MAIN)
        {
            true
        }
        else
        {
            false
        }
    }
}
