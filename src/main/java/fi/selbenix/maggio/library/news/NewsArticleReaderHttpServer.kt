/*
 * Serves one article's content from a local NanoHTTPD server. handleRequest splits the request URI
 * into an article id, an optional injection-context segment and a resource path, then routes the
 * request to the mraid script, a local asset file, or a remote fetch through NewsNetworking.
 * mraid.js responses get a JSON context appended, built from analytics data, local news feed ids
 * and any injection context. Local files are streamed on the given executors. Failures fetching
 * the remote article HTML come back as 200 pages with a localized message, while other failures
 * use real HTTP error codes.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import org.chromium.net.CronetEngine
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Local HTTP server that serves article HTML, assets and mraid.js to the article reader.
 */
class NewsArticleReaderHttpServer(
    private val article: NewsArticle,
    private val assetsDir: String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val newsConfig: NewsConfig?,
    mode: Int = AUTO
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {
    private val mimeTypeMap = MimeTypeMap.getSingleton()
    private val server = NewsArticleHttpServerImplementation(this, mode)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Stays null unless both a Cronet engine and a remote download base URL are present. When it
     * is null, requests for the article HTML get the 200 error page and requests for remote assets
     * get a 400.
     */
    private val newsNetworking : NewsNetworking?
    init {
        val newsCronet : CronetEngine? = Provider.newsCronetInstance.value?.value
        if (newsCronet != null) {
            val newsArticleDownloadBaseUrl = newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
            newsNetworking = if (newsArticleDownloadBaseUrl != null) {
                NewsNetworking(newsCronet, newsArticleDownloadBaseUrl)
            } else {
                null
            }
        }
        else {
            newsNetworking = null
        }

    }
    /**
     * Returns the passed article when there is no networking or when fetchArticle yields null.
     */
    override fun getFullArticle(article: NewsArticle): NewsArticle {
        return newsNetworking?.fetchArticle(article) ?: article
    }
    /**
     * Replies 404 when the script cannot be read from disk. Otherwise the context is built in
     * order: analytics base, then richie_local_news_ids, then the injection context. A key in the
     * injection context, such as richie_local_news_ids, overrides the earlier values because it is
     * merged last.
     */
    private fun handleMraid(mraidFile: File, articleUuid: UUID?, injectionContextId: String?): NanoHTTPD.Response {
        val mraidContent = Helpers.loadStringFromDisk(mraidFile)
        if (mraidContent == null) {
            return NanoHTTPD.newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "application/javascript",
                null
            )
        }

        val baseContext = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(articleUuid) ?: mapOf()
        // An unknown id, or no id at all, adds no extra keys.
        val extraContext = injectionContextId?.let { InjectionContextProvider.contexts[it]?.context }
        val context = baseContext.toMutableMap()

        val localNewsFeedIdListManager = Provider.localNewsFeedIdListManager.get()
        // Falls back to an empty array when no feed id list manager is available.
        val ids = localNewsFeedIdListManager?.ids ?: arrayOf<String>()
        context["richie_local_news_ids"] = ids

        if (extraContext != null) {
            context.putAll(extraContext)
        }

        // The context is written as the string form of AnalyticsJsonWrapper, assigned after the
        // script body.
        val content = """
            $mraidContent
            
            richie.injectedClientContext = ${AnalyticsJsonWrapper(context)}
        """

        return NanoHTTPD.newFixedLengthResponse(
            Response.Status.OK,
            "application/javascript",
            content
        )
    }

    /**
     * A getter, so the localized message is read from localeContext each time an error page is
     * built.
     */
    private val errorHTML : String
        get () {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """}
    /**
     * Like the two helpers after it, this logs the named status but answers 200 with errorHTML, so
     * the reader shows a message page. Only the empty-path article HTML branch uses these.
     */
    private fun okBadRequestResponse(): NanoHTTPD.Response  {
        Log.error(
            "Error serving article: " + NanoHTTPD.Response.Status.BAD_REQUEST.description
        )
        return htmlResponse(NanoHTTPD.Response.Status.OK, errorHTML)
    }
    private fun okInternalErrorResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: " + NanoHTTPD.Response.Status.INTERNAL_ERROR.description)
        return htmlResponse(NanoHTTPD.Response.Status.OK, errorHTML)
    }
    private fun okNotFoundResponse(): NanoHTTPD.Response {
        Log.error(
            "Error serving article: " + NanoHTTPD.Response.Status.NOT_FOUND.description
        )
        return htmlResponse(NanoHTTPD.Response.Status.OK, errorHTML)
    }
    /**
     * Example: "/<uuid>/injectionContext-abc/img/a.png" splits into ["", uuid,
     * "injectionContext-abc", "img", "a.png"]. Segment 2 is removed, giving injectionContextId
     * "abc" and path "img/a.png". "/<uuid>" splits into two components and gets a 400, while
     * "/<uuid>/" yields an empty path.
     */
    override fun handleRequest(session: IHTTPSession): Response {
        val session = session
        Log.debug("NewsArticleHttpServer: Handling request " + session.uri)

        val components = session.uri.split("/").toMutableList()
        if (components.size < 3) {
            return badRequestResponse()
        }

        // The segment is removed before path is computed, so it never becomes part of a file or
        // remote path. Index 3 still follows "app-assets" in the asset branches.
        val injectionContextId = if (components[2].startsWith("injectionContext-")) {
            val component = components.removeAt(2)
            component.substringAfter("injectionContext-")
        } else {
            null
        }

        val articleUuid : String = components[1]
        val path = components.subList(2, components.size).joinToString("/")

        // The "global" id serves the shared mraid script and asset-pack files without any article
        // UUID.
        val file = if (articleUuid == "global") {
            if (path == "app-assets/mraid.js") {
                val file = mraidFileProvider.invoke()?.absoluteFile
                return file?.let { handleMraid(it, null, injectionContextId) } ?: internalErrorResponse()
            }
            else if (path.startsWith("app-assets/")) {
                val prefix = AssetPackHolder.assetPack?.assetsDir ?: return notFoundResponse()
                // components.subList(3, ...) skips the "app-assets" segment, so
                // "/global/app-assets/a/b.css" maps to "<prefix>/a/b.css"; with no asset pack the
                // request ends in a 404.
                assetFile(prefix, components.subList(3, components.size)) ?: return notFoundResponse()
            } else {
                return notFoundResponse()
            }
        } else {
            // Any other id must parse as a UUID. The parsed value is passed to handleMraid as the
            // key for the analytics context.
            val articleUuid = UUID.fromString(components[1])
            // Under an article id, the script is served for both the bare and the app-assets form
            // of the path.
            if (path == "mraid.js" || path =="app-assets/mraid.js") {
            val file = mraidFileProvider.invoke()?.absoluteFile
            return file?.let { handleMraid(it, articleUuid, injectionContextId) } ?: internalErrorResponse()
            } else if (path.isEmpty()) {
                return newsNetworking?.let {
                        when (val result = it.fetchArticleHtml(article)) {
                            is NewsNetworkingResult.Ok -> NanoHTTPD.newChunkedResponse(Response.Status.OK, result.mimeType, result.content)

                            is NewsNetworkingResult.ContentError ->
                                okInternalErrorResponse()

                            is NewsNetworkingResult.DownloadError ->
                                okInternalErrorResponse()

                            is NewsNetworkingResult.HttpError -> //HTTP error from server
                                okNotFoundResponse()
                        }
                } ?:  okBadRequestResponse()
            }
            else if (path.startsWith("app-assets/")) {
                // Article assets resolve against assetsDir, and there is a 404 when it is null.
                val prefix = assetsDir
                assetFile(prefix ?: return notFoundResponse(), components.subList(3, components.size)) ?: return notFoundResponse()
            } else {
                // Any other path is fetched as a remote asset. Unlike the article HTML, failures
                // here return real 500, 404 or 400 statuses.
                return newsNetworking?.let {
                    when(val result = it.fetchArticleAsset(article, path)) {
                        is NewsNetworkingResult.Ok -> NanoHTTPD.newChunkedResponse(Response.Status.OK, result.mimeType,  result.content)

                        is NewsNetworkingResult.ContentError ->
                            return internalErrorResponse()

                        is NewsNetworkingResult.DownloadError ->
                            return internalErrorResponse()

                        is NewsNetworkingResult.HttpError -> //HTTP error from server
                            return notFoundResponse()

                    }
                } ?: return badRequestResponse()

            }
        }
        // Only the two local asset branches reach this point with a file.
        if (!file.exists()) {
            return notFoundResponse()
        }
        // Uses the whole request URI, whose extension matches the file's because the file path is
        // built from its trailing segments.
        val mimeType: String = mimeTypeForFile(session.uri)
        return NanoHTTPD.newChunkedResponse(
            Response.Status.OK, mimeType,
            NewsLocalFileResponse.Factory.createFileWaitingInputStream(
                file.absolutePath,
                executor,
                callbackExecutor
            )
        )
    }
    fun start() {
        // false is NanoHTTPD's daemon flag, so the listener thread is not a daemon thread.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        Log.debug("NewsArticleHttpServer: Starting at port " + server.listeningPort)
    }
    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port " + server.listeningPort)
    }
    private fun badRequestResponse(): NanoHTTPD.Response {
        return htmlResponse(NanoHTTPD.Response.Status.BAD_REQUEST)
    }
    private fun htmlResponse(status: Response.IStatus, html: String = ""): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(
            status, "text/html", html
        )
    }
    private fun internalErrorResponse(): NanoHTTPD.Response {
        return htmlResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR)
    }
    private fun mimeTypeForFile(uri: String): String {
        return mimeType(uri, mimeTypeMap)
    }
    /**
     * Returns null for any segment equal to "..", for example ["..", "x"], and callers turn that
     * null into a 404.
     */
    private fun assetFile(prefix: String, parts: List<String>): File? {
        if (parts.any { it == ".." }) {
            return null
        }
        return File(prefix, parts.joinToString("/"))
    }
    private fun notFoundResponse(): NanoHTTPD.Response {
        return htmlResponse(NanoHTTPD.Response.Status.NOT_FOUND)
    }

    /**
     * Delegates to the underlying server.
     */
    val listeningPort: Int
        get() = server.listeningPort

    companion object {
        /**
         * The default mode handed to NewsArticleHttpServerImplementation.
         */
        const val AUTO = 0
    }
}
