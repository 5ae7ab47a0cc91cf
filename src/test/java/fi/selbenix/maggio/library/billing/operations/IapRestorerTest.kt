package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.app.Application
import android.os.Looper
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IapRestorerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        LocaleContextHolder.configure(app, null)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun restoringPurchasesWithoutAPlayStoreTellsTheUserItFailed() {
        // As LibraryActivity configures it without the news paywall.
        IapRestorerHolder.configure(true, false, null) { activity }

        IapRestorerHolder.iapRestorer!!.restorePurchases()
        idleUntil { ShadowToast.shownToastCount() > 0 }

        assertEquals(app.getString(R.string.ui_detail_error_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePaywallsPurchaseManagerRestoresNothing() {
        val events = CopyOnWriteArrayList<String>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PurchaseManager.Events::class.java)) { _, method, _ ->
            events.add(method.name)
            null
        } as PurchaseManager.Events
        val manager = PurchaseManager(activity, "single", null, arrayOf("subscription"), listener, false)

        manager.restorePurchases()
        idleUntil { "onRestoreFailed" in events }
        manager.restoreForDist()
        idleUntil { "onDistRestoreFailed" in events }

        assertEquals(listOf("onRestoreStarted", "onRestoreFailed", "onDistRestoreStarted", "onDistRestoreFailed"),
            events.filter { it.contains("Restore") })
        assertFalse(events.any { it == "onRestoreCompleted" || it == "onDistRestore" || it == "onPurchaseCompleted" })
    }
}
