package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import fi.joroistenlehti.R
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.DebugMode
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import fi.selbenix.maggio.library.MaggioStandalone
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process, and
// a second LibraryApplication in a shared sandbox fails in AppSetup.
@Config(instrumentedPackages = ["sandbox.LaunchActivityTest"])
class LaunchActivityTest {
    @Test
    fun showsTheLaunchProgressAndTheErrorWithItsCode() {
        // The launch the Application started (no server here) fails first; the activity then hears only what follows.
        AppStart.runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        // The activity is created only after the failed launch, so it sees only the steps reported
        // below.
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val activity = controller.get()
        val progress = activity.findViewById<ProgressBar>(R.id.launch_activity_progress_bar)
        val label = activity.findViewById<TextView>(R.id.launch_activity_connection_error)

        MaggioLaunchLogListenerHolder.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
        MaggioLaunchLogListenerHolder.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)
        // Idling lets the posted step updates reach the bar.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("the progress only moves forward", 3, progress.progress)

        MaggioStandalone.onAppInitializationFailed(LaunchError.ASSET_PACK.code)
        // The error text carries the launch error's code as a string; ASSET_PACK is expected to
        // read "101".
        val expected = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_error_loading_app_data, "101")
        assertEquals(expected, label.text.toString())
        controller.destroy()
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.LaunchActivityLinks"])
    fun theAppsLinksOpenLaunchActivity() {
        AppStart.runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        val context = RuntimeEnvironment.getApplication()
        // BROWSABLE is added as a browser would add it; with MATCH_DEFAULT_ONLY, only filters that
        // also accept DEFAULT resolve.
        fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // A universal link of the app's host, the login link and the debug link of the app's scheme.
        for (link in listOf("https://joroistenlehti.fi/uutiset/1", "fi.joroistenlehti://login?token=t", "fi.joroistenlehti://set?token=t")) {
            // The link is the assertion message, so a failure names which link did not resolve.
            assertEquals(link, LaunchActivity::class.java.name, context.packageManager.resolveActivity(view(link), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        }

        // The debug link's token is taken: the launch stops at its alert. A made-up token that asks for debug mode, not
        // signed by the app's key, is refused by the check of the next start (AppSetup).
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val claims = """{"debug_mode": true, "application_id": "fi.joroistenlehti", "exp": 4102444800}"""
        // The token has three base64url parts without padding, header.claims.signature, as in a
        // JWT. Its signature is 64 bytes, the length of a raw ES256 signature, but is not made
        // with the app's key.
        val token = part("""{"alg": "ES256"}""") + "." + part(claims) + "." + part("x".repeat(64))
        Robolectric.buildActivity(LaunchActivity::class.java, view("fi.joroistenlehti://set?token=$token")).setup()
        // The link handling shows its alert for the token before any signature check.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // This runs the start-up check directly: the unsigned token must leave the build out of
        // alpha.
        DebugMode.setDebugModeIfNeeded(context, AndroidVersionUtils.legacyPreferences(context))
        assertFalse(AlphaBuildSettings.INSTANCE.isAlphaBuild)
    }
}
