package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * When by any chance our activity is revived without our services running,
 * we need to go through the normal startup process.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    // A non-null saved state means the system recreated this activity, so it restarts from launch
    // even if services report OK.
    if (savedInstanceState != null || MaggioStandalone.state != AppState.OK) {
        val intent = Intent(activity, LaunchActivity::class.java)
        // Clearing the task drops the revived activity stack so launch starts alone.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
