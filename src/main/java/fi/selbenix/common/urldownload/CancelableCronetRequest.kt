/*
 * Wraps a Cronet UrlRequest as a Cancelable, recording that cancel was requested before forwarding
 * it to the request.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable

import org.chromium.net.UrlRequest

class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    private var isCanceled: Boolean = false

    override fun cancel() {
        isCanceled = true
        request.cancel()
    }

    override fun isCanceled(): Boolean = isCanceled
}
