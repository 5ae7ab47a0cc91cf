package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * A class to handle [LocalBroadcastManager] broadcasts related to sync progress status
 */
class SyncBroadcaster(private val localBroadcastManager: LocalBroadcastManager) {

    /**
     * Never reset, so one instance sends at most one start event over its whole life.
     */
    private var syncNotified = false

    /**
     * Broadcasts the start of sync event, only once per instance.
     *
     * This should be done before broadcasting [broadcastEndSync], since the end event is
     * only broadcasted after the start event.
     */
    fun broadcastStartSync(syncType: Int) {
        // Repeated start calls are ignored, so the sync type of the first call is the one
        // broadcast.
        if (syncNotified) return

        val intent = Intent(ACTION_SYNC_START)
        intent.putExtra(EXTRA_SYNC_TYPE, syncType)
        localBroadcastManager.sendBroadcast(intent)

        syncNotified = true
    }

    /**
     * Broadcasts the end of sync event if the start event was already broadcasted.
     * These tags can be used to determine the source of the broadcast event, in case of multiple,
     * and whether the sync was successful or not.
     */
    fun broadcastEndSync(
        syncType: Int,
        success: Boolean,
        statusCode: Int? = null
    ) {
        // An end without a prior start is dropped. After a start, every end call is broadcast, so
        // several end events can follow one start.
        if (!syncNotified) return

        val intent = Intent(ACTION_SYNC_END)
        intent.putExtra(EXTRA_SYNC_TYPE, syncType)
        intent.putExtra(EXTRA_SYNC_SUCCESS, success)
        // The extra is left out rather than given a default, so receivers must check that it is
        // present.
        statusCode?.let {
            intent.putExtra(EXTRA_SYNC_CODE, it)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    companion object {
        /**
         * These values are sent in EXTRA_SYNC_TYPE so receivers can tell the two syncs apart.
         */
        const val SYNC_TYPE_ISSUES = 300
        const val SYNC_TYPE_APP_CONFIG = 301

        const val DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action."
        const val DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra."

        /**
         * Broadcasted when app config sync or issue sync starts
         * Sync type is defined with constant [EXTRA_SYNC_TYPE]
         */
        const val ACTION_SYNC_START = DEFAULT_ACTION_PREFIX + "SYNC_START"

        /**
         * Broadcasted when an app config sync or issue sync ends
         * Sync type is defined with constant [EXTRA_SYNC_TYPE]
         */
        const val ACTION_SYNC_END = DEFAULT_ACTION_PREFIX + "SYNC_END"

        /**
         * Integer value of the type [SYNC_TYPE_ISSUES] or [SYNC_TYPE_APP_CONFIG],
         * defining the source of the broadcast event.
         */
        const val EXTRA_SYNC_TYPE = DEFAULT_EXTRA_PREFIX + "SYNC_TYPE"

        /**
         * Boolean value determining if the sync was successful.
         */
        const val EXTRA_SYNC_SUCCESS = DEFAULT_EXTRA_PREFIX + "SYNC_SUCCESS"

        /**
         * Integer value holding the status code of the sync. Sent only when a status code is given.
         */
        const val EXTRA_SYNC_CODE = DEFAULT_EXTRA_PREFIX + "STATUS_CODE"
    }
}
