/*
 * Links a SwipeRefreshLayout to a callback: a pull gesture runs onRefreshCallback, and the spinner
 * is turned off when a local sync-end broadcast reports the issues sync type. init registers the
 * receiver before making the controller the refresh listener. Afterwards the registration follows
 * the layout as it attaches to and detaches from its window. The controller only ever clears
 * isRefreshing and never sets it.
 */
package fi.selbenix.maggio.library.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.editions.internal.service.SyncBroadcaster

internal class LambdaRefreshController(private var refreshContainer: SwipeRefreshLayout, private var onRefreshCallback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

    private var broadcastReceiver: BroadcastReceiver? = null

    init {
        listenToLibraryUpdates()
        refreshContainer.setOnRefreshListener(this)
    }

    private fun listenToLibraryUpdates() {
        // With no context, no receiver or attach listener is set up, so broadcasts never stop the
        // spinner.
        val context = refreshContainer.context ?: return
        val filter = IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val isSyncEndAction =
                    ("fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action)
                // A broadcast without the extra reads as 0 and is compared like any other type.
                val isLatestIssuesUpdateHappening = (
                    SyncBroadcaster.SYNC_TYPE_ISSUES ==
                        intent.getIntExtra(
                            "fi.selbenix.maggio.library.intent.extra.SYNC_TYPE",
                            0
                        )
                    )
                // Both tests must hold, so a sync end of any other type leaves the spinner
                // running.
                if (isSyncEndAction && isLatestIssuesUpdateHappening) {
                    refreshContainer.isRefreshing = false
                }
            }
        }
        // The receiver is registered on the local broadcast manager here, unregistered when the
        // layout detaches from its window and registered again when it reattaches.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(broadcastReceiver!!, filter)
        refreshContainer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val receiver = broadcastReceiver ?: return
                val manager = LocalBroadcastManager.getInstance(v.context)
                // Unregistering first avoids a duplicate registration when the view attaches after
                // init has already registered the receiver, which would make onReceive fire twice.
                manager.unregisterReceiver(receiver)
                manager.registerReceiver(receiver, filter)
            }

            override fun onViewDetachedFromWindow(v: View) {
                val receiver = broadcastReceiver ?: return
                LocalBroadcastManager.getInstance(v.context).unregisterReceiver(receiver)
            }
        })
    }

    /**
     * Only forwards the gesture; stopping the spinner is left to the broadcast receiver.
     */
    override fun onRefresh() {
        onRefreshCallback()
    }
}
