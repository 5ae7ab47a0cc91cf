package fi.selbenix.maggio.library

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubserver.StubServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start of the app under Robolectric, not part of the default test run: starts the server stand-in, lets the
 * manifest's Application launch, opens LaunchActivity and runs the main looper until LibraryActivity shows or the
 * launch reports its error on two attempts in a row, prints the screen's texts and saves a screenshot (-Dstart.log=1 prints the app's log).
 * From the project root: mvn -B package -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false (screenshot in app/target)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The JDK's TLS client, which reaches the stand-in, fails under Robolectric's Conscrypt provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        if (System.getProperty("start.log") != null) ShadowLog.stream = System.out
        server = AppStart.prepare()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun start() {
        val errors = mutableListOf<String?>()
        MaggioStandalone.addAppStateListener(object : MaggioStandalone.AppStateListener {
            override fun onAppStateChanged(state: AppState, errorCode: String?) {
                if (state == AppState.RECOVERABLE_ERROR) errors.add(errorCode).also { println("launch error $errorCode") }
            }
        })
        val started = System.currentTimeMillis()
        MaggioLaunchLogListenerHolder.addAppLaunchLogListener(object : AppLaunchLogListener {
            override fun onLogChanged(log: String) = println("%5.1f s  %s".format((System.currentTimeMillis() - started) / 1000.0, log))
            override fun onStepCompleted(progress: Int) {}
        })
        MaggioStandalone.startResettingApp()
        var shown: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // A first failure can be the launch the Application started before the stand-in: its retry 5 s later decides.
        AppStart.runLooperUntil(120_000) { errors.size >= 2 || application.peekNextStartedActivity() != null }
        val next = application.nextStartedActivity
        if (next?.component?.className == LibraryActivity::class.java.name) {
            shown = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().get()
            AppStart.runLooperUntil(3_000) { false }
        }
        println("launch ${MaggioStandalone.state}; requests to the stand-in:")
        server.requests().forEach { println("  $it") }
        println("activity shown: ${shown.javaClass.name}")
        val root = shown.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2340)
        println("visible texts:")
        AppStart.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("basedir", "."), "target/start-screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

}
