/*
 * Robolectric tests that open manifest activities inside a launched app and check each shows its
 * main views. start waits for the app's own launch attempt to leave WAITING, marks the app ready
 * and builds the activity through create, start and resume. open adds one main looper run and
 * requires that the activity is not finishing. The product detail test uses start alone, since
 * that activity is expected to close itself. The account picker test writes an auth response into
 * the user profile before opening.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import fi.joroistenlehti.R
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.ProductDetailActivity
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.preview.PreviewConstants
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity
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
import org.robolectric.shadows.ShadowToast

/**
 * The manifest's activities that no other test opens, each started with the intent the app builds for it. Each test
 * has its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process,
 * and a second LibraryApplication in a shared sandbox fails in AppSetup.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DeclaredActivitiesTest {
    /**
     * Getters, so each use reads the current application and locale context.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val localeContext get() = LocaleContextHolder.INSTANCE.localeContext

    /** The launch the Application started (no server here) fails first; the activities open in a launched app. */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        // Waits up to 10 000 ms; the result is not checked, so a launch still WAITING after that
        // goes on regardless.
        AppStart.runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        // Marks the app ready even though its own launch failed, so the activity opens as in a
        // launched app.
        MaggioStandalone.onAppReadyToLaunch()
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = start(type, intent).also {
        shadowOf(Looper.getMainLooper()).idle()
        // A finishing activity means it closed itself instead of showing its screen.
        assertFalse(it.isFinishing)
    }

    /**
     * isShown requires the view and all its ancestors to be visible and attached to a window.
     */
    private fun Activity.shown(id: Int): View = findViewById<View>(id).also { assertTrue(it.isShown) }

    @Test
    @Config(instrumentedPackages = ["sandbox.DeclaredActivitiesTest.legal"])
    fun legalInformationShowsTheLicenses() {
        // SettingsPageInteractor.openLegalInformationActivity
        val activity = open(LegalInformationActivity::class.java, Intent(context, LegalInformationActivity::class.java))
        // Passes only if the legal text has some non-whitespace content.
        assertTrue((activity.shown(R.id.legalInformationTextView) as TextView).text.isNotBlank())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.DeclaredActivitiesTest.product"])
    fun productDetailShowsTheStore() {
        // LibraryActivity.showDetailView
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("content://issue/1"), context, ProductDetailActivity::class.java)
            .putExtra("single_product_id", "fi.joroistenlehti.issue.1")
            .putExtra("subscription_product_ids", arrayOf("fi.joroistenlehti.sub.month"))
            .putExtra("product_name", "Joroisten Lehti 1/2022")
            .putExtra("name", "Joroisten Lehti")
            .putExtra("cover_image_url", "https://appdata.example/cover.jpg")
            .putExtra("cover_image_size", IntSize(600, 900))
            .putExtra("display_login", true)
        // start rather than open, because this activity is expected to finish.
        val activity = start(ProductDetailActivity::class.java, intent)
        // The title is compared with the string from the locale context, not from the default
        // resources.
        assertEquals(localeContext.getString(R.string.ui_title_activity_store), activity.title.toString())
        activity.shown(R.id.m_issue_view)
        // Without a Play Store the billing client answers unavailable: the store closes with its product error.
        assertTrue(AppStart.runLooperUntil(10_000) { activity.isFinishing })
        // The toast must carry the localized single-issue update error.
        assertTrue(ShadowToast.showedToast(localeContext.getString(R.string.ui_detail_error_single_update)))
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.DeclaredActivitiesTest.web"])
    fun webViewShowsTheLoginPageAndItsTitle() {
        // SettingsPageInteractor.startLogoutActivityIfNeeded
        val title = localeContext.getString(R.string.ui_sign_out_button_title)
        // The title passed in the intent becomes the activity's title.
        val activity = open(WebViewActivity::class.java, WebViewActivity.intent(context, "https://appdata.example/logout", title))
        assertEquals(title, activity.title.toString())
        activity.shown(R.id.login_web_view)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.DeclaredActivitiesTest.author"])
    fun authorLoginShowsTheSignInForm() {
        // ActivityHelpers.startSignInForResult in a preview deployment
        val activity = open(AuthorLoginActivity::class.java, Intent(Intent.ACTION_VIEW, null, context, AuthorLoginActivity::class.java))
        // Both sign-in fields must be visible.
        activity.shown(R.id.m_email)
        activity.shown(R.id.m_password)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.DeclaredActivitiesTest.account"])
    fun accountPickerShowsTheAccountList() {
        // LaunchActivity.startAccountPickerActivity, after AuthorLoginActivity stored the Author response
        AppStart.runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        // The response is written after the launch settles and before the picker opens; it holds
        // one account.
        UserProfile.newInstance(context).setString(PreviewConstants.KEY_AUTH_RESPONSE,
            """{"accounts": [{"name": "Joroisten Lehti", "server_name": "joroistenlehti", "richie_app_id_retina": "fi.joroistenlehti"}]}""")
        val activity = open(AccountPickerActivity::class.java, Intent(context, AccountPickerActivity::class.java))
        // The list's first item reads as the stored account's name.
        assertEquals("Joroisten Lehti", (activity.shown(R.id.m_organizations_list_view) as ListView).adapter.getItem(0).toString())
        // The progress bar must be GONE while the list shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.m_organizations_progress_bar).visibility)
    }
}
