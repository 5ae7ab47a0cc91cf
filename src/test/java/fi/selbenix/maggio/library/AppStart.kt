package fi.selbenix.maggio.library

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.stubserver.StubServer
import java.nio.file.Path
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the app start under Robolectric, for StartApp and the launch tests. Robolectric creates the
 * manifest's Application, and so starts its launch, before a test runs: without the install-time permissions a
 * device grants and without the server stand-in. That first launch fails; once both are there the launch restarts.
 */
internal object AppStart {
    fun prepare(data: Path = StubServer.defaultDataDir()): StubServer {
        // The first launch has to leave WAITING (it fails) before the permissions and server
        // appear, so that the restart sees both.
        runLooperUntil(10_000) { MaggioStandalone.state != AppState.WAITING }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        return StubServer(data).start()
    }

    /**
     * Runs the main looper with its clock kept to the wall clock (the request timeouts run on it while the requests
     * themselves take real time) until the condition holds or the time is up.
     */
    fun runLooperUntil(timeoutMillis: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        var last = System.currentTimeMillis()
        while (!condition()) {
            // The deadline is checked before the next step, so the condition gets one more look
            // after the last step.
            if (last > deadline) return false
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            // The looper clock advances by the real time elapsed. For example, 12 ms asleep gives
            // idleFor(12 ms), so the request timeouts run at wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
        return true
    }

    /** The texts of the shown text views under a view, in layout order. */
    fun texts(view: View): List<String> = when {
        // isShown also needs every ancestor to be visible, so hidden subtrees add nothing.
        !view.isShown -> emptyList()
        // Children are visited depth first in child order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
