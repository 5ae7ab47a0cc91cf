/*
 * Builds the settings page fragment inside a bare FragmentActivity and checks which cards it shows
 * for a given app config JSON and sign-in state. The config is written straight into UserProfile
 * and announced with onAppConfigUpdated, and each fragment opened afterwards reflects it. Sign-in
 * changes reach the page in two ways: through an activity pause and resume, or through the
 * combined entitlements provider's update callbacks. Everything runs in one test method because
 * the steps depend on order: the Application's launch must have left WAITING, and the entitlements
 * holder must be configured before any page opens. Last, it opens the push notification settings
 * fragment over the page under three push configurations.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import fi.joroistenlehti.R
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process, and
// a second LibraryApplication in a shared sandbox fails in AppSetup.
@Config(instrumentedPackages = ["sandbox.SettingsPageFragmentTest"])
class SettingsPageFragmentTest {
    private val loginView = """"loginview_configuration": {"items": [{"type": "sign_in", "title": "Kirjaudu",
            "fields": [{"name": "username", "label": "Sähköposti"}, {"name": "password", "label": "Salasana"}]}]},"""
    /**
     * loginView is spliced in by string interpolation and ends with its own comma, so removing
     * that exact text with replace still leaves valid JSON.
     */
    private val appConfig = """{"server_name": "joroistenlehti", "richie_app_id": "fi.joroistenlehti", "is_user_login_enabled": true,
        "is_iap_enabled": false, "delete_account_url_template": "https://appdata.example/delete?user={base64}", $loginView
        "push_notifications_configuration": {"registration_url": "https://appdata.example/push/register", "topics_description": "Ilmoitukset", "topics": []},
        "settings_view": {"extra_groups": [{"title": "Lehdestä", "buttons": [
            {"title": "Yhteystiedot", "type": "external_browser", "url": "https://appdata.example/contact"}]}]}}"""

    /**
     * Collects the text of every visible TextView, depth first in child order; visibility is
     * checked before recursing, so a hidden ViewGroup drops its whole subtree, and buttons count
     * because Button extends TextView.
     */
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
        // The combined entitlements provider that a launch configures.
        MultiEntitlementsProviderHolder.configure(emptyList())
        // setup() drives the activity through create, start and resume, so the fragment manager
        // can run commitNow.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val userProfile = UserProfile.newInstance(activity)
        // Each call makes a new fragment replacing whatever is in android.R.id.content, so the
        // page reflects the config of that moment; commitNow ensures the view exists before bind.
        fun open(): MFragmentSettingsPageBinding {
            val fragment = SettingsPageFragment.newInstance()
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
            return MFragmentSettingsPageBinding.bind(fragment.requireView())
        }
        // Only pages opened after this call are checked against the new config.
        fun configure(json: String) {
            userProfile.setString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", json)
            userProfile.onAppConfigUpdated()
        }
        // An app config that enables login without a login view configuration can't sign in: no sign-in card.
        configure(appConfig.replace(loginView, ""))
        assertEquals(View.GONE, open().signInCardView.visibility)
        configure(appConfig)

        // This binding is kept to the end: later assertions read the same views after state
        // changes, so the page must update in place without being reopened.
        val page = open()
        assertEquals(View.VISIBLE, page.signInCardView.visibility)
        assertEquals(View.GONE, page.accountCardView.visibility)
        assertEquals(View.GONE, page.purchasesCardView.visibility)
        assertEquals(View.GONE, page.settingsPrivacyPolicyConsentContainer.visibility)
        assertEquals(View.VISIBLE, page.pushNotificationSettingsButtonCard.visibility)
        // The test device has no SD card, so there is no storage to choose.
        assertEquals(View.GONE, page.dataStorageSelection.visibility)
        val texts = texts(page.root)
        // texts.toString() is the failure message, so a miss shows every collected text; both
        // strings come from settings_view.extra_groups.
        assertTrue(texts.toString(), texts.containsAll(listOf("Lehdestä", "Yhteystiedot")))

        // A sign-in (in the login activity) and back to the same page.
        userProfile.setTokenAuthorization("token")
        userProfile.setUserName("Reader")
        // The sign-in was made directly on the profile, and the page is checked only after this
        // resume.
        controller.pause().resume()
        assertEquals(View.GONE, page.signInCardView.visibility)
        assertEquals(View.VISIBLE, page.accountCardView.visibility)
        assertEquals("Reader", page.accountTitle.text.toString())
        assertEquals(View.VISIBLE, page.signOutButton.visibility)
        page.deleteAccountButton.performClick()
        // The delete-account click starts an activity whose data is delete_account_url_template
        // with its {base64} placeholder filled; nextStartedActivity returns that started intent.
        assertEquals("https://appdata.example/delete?user=UmVhZGVy", shadowOf(activity).nextStartedActivity.dataString)
        // A sign-out and a sign-in on the paywall's own page over this one: each ends in an entitlements update,
        // fetched or not, and the page follows it.
        val entitlements = MultiEntitlementsProviderHolder.multiEntitlementsProvider
        userProfile.clearAuthorization()
        // A successful update after sign-out brings back the sign-in card.
        entitlements.issueAccessInformationProviderDidUpdateAccessInformation(entitlements)
        assertEquals(View.VISIBLE, page.signInCardView.visibility)
        userProfile.setTokenAuthorization("token")
        // A failed update still ends the flow: with the token set again, the account card shows.
        entitlements.issueAccessInformationUpdateDidFailWithError(entitlements, Exception("offline"))
        assertEquals(View.VISIBLE, page.accountCardView.visibility)

        // The push notification settings screen covers the page and its close button says so.
        val push = PushNotificationSettingsFragment.newInstance()
        // add rather than replace keeps the settings page beneath; a background alpha of 255 means
        // fully opaque, so the page does not show through.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, push).commitNow()
        assertEquals(255, (push.requireView().background as ColorDrawable).alpha)
        assertEquals(activity.getString(R.string.ui_close_button),
            push.requireView().findViewById<TextView>(R.id.m_push_notification_settings_close_button).text.toString())
        // A push configuration without topics_description opens the screen with no description.
        configure(appConfig.replace(""""topics_description": "Ilmoitukset", """, ""))
        val bare = PushNotificationSettingsFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, bare).commitNow()
        // A missing description gives an empty text view.
        assertEquals("", bare.requireView().findViewById<TextView>(R.id.push_notifications_ui_topics_description).text.toString())
        // An app config with no push configuration at all still opens the screen.
        configure(appConfig.replace(Regex(""""push_notifications_configuration": \{[^}]*\},"""), ""))
        val none = PushNotificationSettingsFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, none).commitNow()
        assertEquals(activity.getString(R.string.ui_close_button),
            none.requireView().findViewById<TextView>(R.id.m_push_notification_settings_close_button).text.toString())
    }
}
