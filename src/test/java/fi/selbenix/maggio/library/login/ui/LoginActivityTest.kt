package fi.selbenix.maggio.library.login.ui

import android.view.ViewGroup
import android.widget.EditText
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
@Config(instrumentedPackages = ["sandbox.LoginActivityTest"])
class LoginActivityTest {
    @Test
    fun signingInWithAnEmptyFieldMarksTheFieldAndStaysOnTheForm() {
        // The form opens only in a launched app; without an app config it is the basic sign-in form.
        AppStart.runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        MaggioStandalone.onAppReadyToLaunch()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        val username = activity.findViewById<EditText>(R.id.m_email)
        val password = activity.findViewById<EditText>(R.id.m_password)
        val topButtons = activity.findViewById<ViewGroup>(R.id.m_top_buttons)
        // The sign-in button is taken to be the last child of the top button row; adding a button
        // after it would make this click something else.
        val signIn = topButtons.getChildAt(topButtons.childCount - 1)
        val localeContext = LocaleContextHolder.INSTANCE.localeContext

        // Only the password is filled, so the empty username is the field that gets marked.
        password.setText("secret")
        signIn.performClick()
        // The expected text is read through the locale context, the same source the form's error
        // texts are compared against.
        assertEquals(localeContext.getString(R.string.ui_error_field_required), username.error.toString())

        username.setText("reader@example.com")
        // An empty password is reported as an incorrect password, and the username error from the
        // first click is cleared.
        password.setText("")
        signIn.performClick()
        assertNull(username.error)
        assertEquals(localeContext.getString(R.string.ui_error_incorrect_password), password.error.toString())
        // Neither failed attempt finishes the activity.
        assertFalse(activity.isFinishing)
        controller.destroy()
    }
}
