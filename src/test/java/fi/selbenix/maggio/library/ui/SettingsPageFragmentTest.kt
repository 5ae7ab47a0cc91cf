package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process, and
// a second LibraryApplication in a shared sandbox fails in AppSetup.
@Config(instrumentedPackages = ["sandbox.SettingsPageFragmentTest"])
class SettingsPageFragmentTest {
    private val appConfig = """{"server_name": "joroistenlehti", "richie_app_id": "fi.joroistenlehti", "is_user_login_enabled": true,
        "is_iap_enabled": false,
        "push_notifications_configuration": {"registration_url": "https://appdata.example/push/register", "topics": []},
        "settings_view": {"extra_groups": [{"title": "Lehdestä", "buttons": [
            {"title": "Yhteystiedot", "type": "external_browser", "url": "https://appdata.example/contact"}]}]}}"""

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun showsTheItemsTheAppConfigAndTheSignInStateAllow() {
        // The launch the Application started (no server here) fails first and stores no app config.
        AppStart.runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val userProfile = UserProfile.newInstance(activity)
        userProfile.setString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", appConfig)
        fun open(): MFragmentSettingsPageBinding {
            val fragment = SettingsPageFragment.newInstance()
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
            return MFragmentSettingsPageBinding.bind(fragment.requireView())
        }

        val page = open()
        assertEquals(View.VISIBLE, page.signInCardView.visibility)
        assertEquals(View.GONE, page.accountCardView.visibility)
        assertEquals(View.GONE, page.purchasesCardView.visibility)
        assertEquals(View.GONE, page.settingsPrivacyPolicyConsentContainer.visibility)
        assertEquals(View.VISIBLE, page.pushNotificationSettingsButtonCard.visibility)
        // The test device has no SD card, so there is no storage to choose.
        assertEquals(View.GONE, page.dataStorageSelection.visibility)
        val texts = texts(page.root)
        assertTrue(texts.toString(), texts.containsAll(listOf("Lehdestä", "Yhteystiedot")))

        userProfile.setTokenAuthorization("token")
        userProfile.setUserName("Reader")
        val signedIn = open()
        assertEquals(View.GONE, signedIn.signInCardView.visibility)
        assertEquals(View.VISIBLE, signedIn.accountCardView.visibility)
        assertEquals("Reader", signedIn.accountTitle.text.toString())
        assertEquals(View.VISIBLE, signedIn.signOutButton.visibility)
        assertEquals(View.GONE, signedIn.deleteAccountButton.visibility)
    }
}
