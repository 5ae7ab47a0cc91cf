/*
 * Contract for answering one NanoHTTPD request session with a complete response.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD

interface HttpServerResponseProvider {
    fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
