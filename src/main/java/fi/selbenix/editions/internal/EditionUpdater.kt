/*
 * Starts an issue sync and reports the refreshed catalog's issue UUIDs to the latest caller.
 * updateEditions stores the callback and starts the sync. A local broadcast with the sync-end
 * action and the issue sync type makes the receiver update the catalog. The catalog then calls
 * onCatalogUpdated, which passes allIssueUuids to the stored callback. The callback is never
 * cleared, so later catalog updates also reach it.
 */
package fi.selbenix.editions.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster
import java.util.UUID

internal class EditionUpdater(
    private val context: Context,
    private val librarySync: LibrarySync,
    private val issueCatalog: IssueCatalog
) :
    IssueCatalog.Listener {

    /**
     * Holds only the callback from the latest updateEditions call. It stays null until then, so
     * catalog updates before that call are dropped.
     */
    private var notifyCallback: ((Array<UUID>) -> Unit)? = null

    private val broadcastReceiver: BroadcastReceiver

    init {
        issueCatalog.addListener(this)
        val filter =
            IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val isSynchronizeEndIntent =
                    "fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action
                // A missing extra defaults to 0, so an end broadcast without a sync type counts as
                // an issue sync only when SYNC_TYPE_ISSUES equals 0.
                val isIssueSynchronizeEndIntent =
                    intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0) == SyncBroadcaster.SYNC_TYPE_ISSUES
                if (isSynchronizeEndIntent && isIssueSynchronizeEndIntent) {
                    issueCatalog.updateIssues()
                }
            }
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within this
        // process arrive.
        localBroadcastManager.registerReceiver(broadcastReceiver, filter)
    }

    fun updateEditions(callback: (Array<UUID>) -> Unit) {
        // Stored before the sync starts, so the callback is in place when the sync-end broadcast
        // leads to onCatalogUpdated.
        notifyCallback = callback
        librarySync.syncIssues()
    }

    override fun onCatalogUpdated() {
        notifyCallback?.invoke(issueCatalog.allIssueUuids())
    }

    override fun onIssuesInformationUpdated() {
        // Not implemented
    }
}
