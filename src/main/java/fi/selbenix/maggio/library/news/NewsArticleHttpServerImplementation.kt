/*
 * Binds a NanoHTTPD server to localhost on the given port and hands each session to the response
 * provider.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD

class NewsArticleHttpServerImplementation(
    private val responseProvider: HttpServerResponseProvider,
    port: Int,
) : NanoHTTPD("localhost", port) {

    override fun serve(session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
        // A null session gets an empty 500 response without reaching the provider.
        if (session == null) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR,
                "text/html",
                ""
            )
        }
        return responseProvider.handleRequest(session)
    }
}
