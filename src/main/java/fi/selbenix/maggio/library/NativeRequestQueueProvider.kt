/*
 * Holds one process-wide URL download queue, which configure must create before nativeRequestQueue
 * is read.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownloadQueue

object NativeRequestQueueProvider {

    private var _nativeRequestQueue: IUrlDownloadQueue? = null
    val nativeRequestQueue: IUrlDownloadQueue
        get() = _nativeRequestQueue ?: error("Instance not configured")

    fun configure(context: Context) {
        // Calling again replaces the queue.
        _nativeRequestQueue = URLDownloadQueue("Native request queue", context)
    }

}
