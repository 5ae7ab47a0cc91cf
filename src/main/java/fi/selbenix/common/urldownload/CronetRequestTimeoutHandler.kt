/*
 * Applies connect, read and overall call timeouts to a Cronet request, using delayed callbacks on
 * the main looper. enableTimeouts arms the connect and call timers when the request starts. Each
 * data event then clears every timer and arms the read and call timers again. If any timer fires,
 * timeout() marks the download as timed out and cancels the request; didComplete only clears the
 * timers.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed

import org.chromium.net.UrlRequest

internal class CronetRequestTimeoutHandler(private val urlDownload: URLDownload) {
    private var request: UrlRequest? = null
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null

    /**
     * A new handler starts with the download's timed-out flag reset to false.
     */
    init {
        urlDownload.setDidTimeout(false)
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun didReceiveData() {
        clearTimeouts()
        // The call timer is restarted on every data event, so it measures time since the last
        // event, not since the start. After timeout() sets the handlers to null these safe calls
        // do nothing, so late callbacks cannot arm new timers.
        readTimeoutHandler?.postDelayed(readTimeout) {
            timeout()
        }
        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()
        // Dropping the handlers stops any later data event from arming timers for a request that
        // has already been cancelled.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null
        urlDownload.setDidTimeout(true)

        request?.cancel()
        request = null
    }

    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        // Because these handlers post to the main looper, timeout() and the timer clearing run on
        // the main thread.
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())
        connectTimeoutHandler?.postDelayed(connectTimeout) {
            timeout()
        }
        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didComplete() {
        clearTimeouts()
    }

    /**
     * These are read from the download on every arm, so a change to its settings takes effect at
     * the next event.
     */
    private val connectTimeout: Long
        get() = urlDownload.connectTimeout.toLong()
    private val readTimeout: Long
        get() = urlDownload.readTimeout.toLong()
    private val callTimeout: Long
        get() = urlDownload.callTimeout.toLong()
}
