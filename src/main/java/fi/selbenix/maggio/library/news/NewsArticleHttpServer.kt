/*
 * Serves article pages, article assets and an MRAID script to a local client through an embedded
 * NanoHTTPD server bound to localhost. NewsArticleHttpServerImplementation passes each session to
 * handleRequest. handleRequest splits the URI path into a block (either "global" or an article
 * UUID), an optional injectionContext- segment and a file name, then answers with a file on disk,
 * a network fetch or a generated script. Files on disk are streamed through a waiting input stream
 * that runs on the given executors. On-demand articles go through NewsNetworking, which exists
 * only when both a Cronet engine and a download base URL are available; the server listens only
 * after start.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

import fi.iki.elonen.NanoHTTPD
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

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * The default port AUTO (0) lets the socket take a free port, so callers must read the real one
 * from getListeningPort after start.
 */
class NewsArticleHttpServer(
    private val articlesProvider: NewsFullArticlesProvider?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val newsConfig: NewsConfig?,
    port: Int = AUTO
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {
    companion object {
        const val AUTO: Int = 0
    }

    private val mimeTypeMap = MimeTypeMap.getSingleton()
    /**
     * Created with this instance as its response provider; it does not accept connections until
     * start is called.
     */
    private val server: NewsArticleHttpServerImplementation = NewsArticleHttpServerImplementation(this, port)
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext
    /**
     * Stays null unless both the Cronet engine and the base URL are present. In that case every
     * on-demand lookup takes its null branch, and getFullArticle returns its input unchanged.
     */
    private val newsNetworking: NewsNetworking? = run {
        val cronetEngine = Provider.newsCronetInstance.value?.value
        val baseUrl = newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
        if (cronetEngine != null && baseUrl != null) {
            NewsNetworking(cronetEngine, baseUrl)
        } else {
            null
        }
    }

    override fun getFullArticle(article: NewsArticle): NewsArticle {
        // Returns the fetched article, or the given one when there is no networking or the fetch
        // yields null.
        return newsNetworking?.fetchArticle(article) ?: article
    }

    override fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")

        // The leading slash yields an empty first element. For example,
        // "/<uuid>/injectionContext-abc/images/a.jpg" gives ["", uuid, "injectionContext-abc",
        // "images", "a.jpg"]. A path with fewer than three parts, such as "/<uuid>", is a bad
        // request.
        val components = session.uri.split("/").toMutableList()
        if (components.size < 3) {
            return badRequestResponse()
        }

        // The prefixed segment is removed so that the later indexes point at the file path again.
        // In the example, the flow id becomes "abc" and the list becomes ["", uuid, "images",
        // "a.jpg"].
        val maybePurchaseFlowId: String? = components[2].let { elem ->
            if (elem.startsWith("injectionContext-")) {
                components.removeAt(2)
                elem.substringAfter("injectionContext-")
            } else null
        }

        val block = components[1]
        // Everything after the block is joined back together, so nested paths keep their slashes,
        // for example "images/a.jpg".
        val fileName = components.subList(2, components.size).joinToString("/")

        val file = when {
            block == "global" -> {
                when {
                    fileName == "app-assets/mraid.js" -> {
                        val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                        return handleMraid(mraidFile, null, maybePurchaseFlowId)
                    }
                    !fileName.startsWith("app-assets/") -> return notFoundResponse()
                    else -> {
                        // With no asset pack there is no root, so the request ends in a 404.
                        val assetsRoot = AssetPackHolder.assetPack?.assetsDir ?: return notFoundResponse()
                        // Index 3 skips the "app-assets" segment, so "app-assets/fonts/x.ttf" is
                        // looked up as "fonts/x.ttf" under the asset pack root.
                        val assetsFileName = components.subList(3, components.size).joinToString("/")
                        // A path that resolves outside the root, for example through "..", yields
                        // null here and ends in a 404.
                        val path = fileInsideDir(assetsRoot, assetsFileName) ?: return notFoundResponse()
                        if (!path.exists()) {
                            return notFoundResponse()
                        }
                        path
                    }
                }
            }

            else -> {
                // Any block other than "global" is parsed as an article UUID.
                val uuid = UUID.fromString(block)

                // Both spellings of the MRAID path are served here, and the UUID is passed on so
                // the injected analytics context belongs to this article.
                if (fileName == "mraid.js" || fileName == "app-assets/mraid.js") {
                    val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                    return handleMraid(mraidFile, uuid, maybePurchaseFlowId)
                }

                val articlesProvider = articlesProvider ?: return notFoundResponse()
                // A missing provider gives a 404, while an unknown UUID gives a 400.
                val article = articlesProvider.articleForUuid(uuid) ?: return badRequestResponse()

                when {
                    // An empty file name on an on-demand article means the article page itself.
                    // Its failures are answered with status 200 and the localized error page,
                    // unlike the asset branch below, which returns real error statuses with empty
                    // bodies.
                    article.isOnDemandArticle() && fileName.isEmpty() -> {
                        return when (val result = newsNetworking?.fetchArticleHtml(article)) {
                            null -> okBadRequestResponse()
                            is NewsNetworkingResult.ContentError -> okInternalErrorResponse()
                            is NewsNetworkingResult.DownloadError -> okInternalErrorResponse()
                            is NewsNetworkingResult.HttpError -> okNotFoundResponse()
                            is NewsNetworkingResult.Ok ->
                                NanoHTTPD.newChunkedResponse(
                                    NanoHTTPD.Response.Status.OK,
                                    result.mimeType,
                                    result.content
                                )
                        }
                    }

                    // This branch is checked before the on-demand asset branch, so on-demand
                    // articles also read app assets from the feed's app asset pack directory on
                    // disk.
                    fileName.startsWith("app-assets/") -> {
                        val assetsDir = articlesProvider.feedAssetDirForArticle(uuid)?.appAssetPackDir?.invoke() ?: return notFoundResponse()
                        val assetsFileName = components.subList(3, components.size).joinToString("/")
                        val path = fileInsideDir(assetsDir, assetsFileName) ?: return notFoundResponse()
                        if (!path.exists()) {
                            return notFoundResponse()
                        }
                        path
                    }

                    // Any other file of an on-demand article is fetched remotely, with no lookup
                    // on disk.
                    article.isOnDemandArticle() -> {
                        return when (val result = newsNetworking?.fetchArticleAsset(article, fileName)) {
                            null -> badRequestResponse()
                            is NewsNetworkingResult.ContentError -> internalErrorResponse()
                            is NewsNetworkingResult.DownloadError -> internalErrorResponse()
                            is NewsNetworkingResult.HttpError -> notFoundResponse()
                            is NewsNetworkingResult.Ok ->
                                NanoHTTPD.newChunkedResponse(
                                    NanoHTTPD.Response.Status.OK,
                                    result.mimeType,
                                    result.content
                                )
                        }
                    }

                    // For articles stored locally, only names listed in the article's photo
                    // galleries or assets are served; any other name gets a 404.
                    hasAsset(article, fileName) -> {
                        val assetType = typeOfAsset(article, fileName)
                        // If the feed asset directory lookup yields null, the File constructor
                        // uses fileName alone.
                        val path =
                            File(articlesProvider.feedAssetDirForArticle(uuid)?.assetDirPathForArticle(block), fileName)

                        // An asset that was already tried to download but
                        // is missing on disk gives a 404.
                        when (assetType) {
                            // Before a download attempt, a missing file is still returned and
                            // handed to the waiting stream below. Gallery photos never get this
                            // check.
                            NewsArticleAssetType.ASSETS -> if (article.assetsTriedToDownload && !path.exists()) {
                                return notFoundResponse()
                            }

                            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> if (article.requiredImagesForHtmlTriedToDownload && !path.exists()) {
                                return notFoundResponse()
                            }

                            else -> {}
                        }

                        path
                    }

                    else -> {
                        return notFoundResponse()
                    }
                }
            }
        }

        // The MIME type comes from the extension of the full URI, so "/<uuid>/images/a.jpg" is
        // served with the platform's type for "jpg".
        return NanoHTTPD.newChunkedResponse(
            NanoHTTPD.Response.Status.OK,
            mimeTypeForFile(session.uri),
            NewsLocalFileResponse.createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor)
        )
    }

    /**
     * Returns the MRAID script text followed by an assignment of the merged client context to
     * richie.injectedClientContext. An unreadable or missing file gives a 404 with no body.
     */
    private fun handleMraid(
        mraidFile: File,
        uuid: UUID?,
        flowId: String?,
    ): NanoHTTPD.Response {
        val mraidFileString = Helpers.loadStringFromDisk(mraidFile)
            ?: return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.NOT_FOUND,
                "application/javascript",
                null
            )

        val aggregator = NewsArticleAnalyticsDataAggregator.configuredInstance
        // For the global block the UUID is null. Without a configured aggregator, the context
        // starts empty.
        val contextMap = aggregator?.analyticsContextJson(uuid) ?: emptyMap<String, Any>()

        val mutableContext = contextMap.toMutableMap()
        val feedIds = Provider.localNewsFeedIdListManager.get()?.ids ?: emptyArray<String>()
        // This key replaces any value with the same key from the aggregator.
        mutableContext["richie_local_news_ids"] = feedIds

        // The injection context for the flow id is merged last, so its keys override both the
        // analytics keys and the local news ids when names collide.
        val injectionContext = if (flowId != null) InjectionContextProvider.contexts[flowId]?.context else null
        if (injectionContext != null) {
            mutableContext.putAll(injectionContext)
        }
        // The context is rendered by string interpolation, that is, through the wrapper's
        // toString.
        val contents = """
            $mraidFileString
            
            richie.injectedClientContext = ${AnalyticsJsonWrapper(mutableContext)}
        """

        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/javascript",
            contents
        )
    }

    /**
     * Built on each call from the locale context. Only the status-200 error helpers use it.
     */
    private fun makeErrorHTML(): String =
        """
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
    """

    /**
     * The plain error helpers send an empty text/html body with the real status.
     */
    private fun badRequestResponse() = htmlResponse(NanoHTTPD.Response.Status.BAD_REQUEST)

    private fun internalErrorResponse() = htmlResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR)

    private fun notFoundResponse() = htmlResponse(NanoHTTPD.Response.Status.NOT_FOUND)

    // These log the error and serve the error page with status OK.

    private fun okBadRequestResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.BAD_REQUEST.description}")
        return htmlResponse(NanoHTTPD.Response.Status.OK, makeErrorHTML())
    }

    private fun okInternalErrorResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.INTERNAL_ERROR.description}")
        return htmlResponse(NanoHTTPD.Response.Status.OK, makeErrorHTML())
    }

    private fun okNotFoundResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.NOT_FOUND.description}")
        return htmlResponse(NanoHTTPD.Response.Status.OK, makeErrorHTML())
    }

    private fun htmlResponse(status: NanoHTTPD.Response.IStatus, body: String = ""): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(status, "text/html", body)

    private fun mimeTypeForFile(uri: String) = mimeType(uri, mimeTypeMap)

    /**
     * Canonicalizes both paths, which resolves ".." and symbolic links. The file is accepted only
     * if it equals the base or starts with the base plus a separator. The separator keeps
     * "/x/assets2/f" from matching base "/x/assets". The uncanonicalized file is returned, and an
     * IOException yields null, which callers turn into a 404.
     */
    private fun fileInsideDir(baseDir: String, relativePath: String): File? {
        val file = File(baseDir, relativePath)
        return try {
            val basePath = File(baseDir, "").canonicalFile.path
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            val filePath = file.canonicalFile.path
            if (filePath == basePath || filePath.startsWith(prefix)) file else null
        } catch (e: IOException) {
            null
        }
    }

    fun start() {
        // The second argument runs the server threads as non-daemon. The port is logged after
        // start, so with AUTO the log shows the real port.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        Log.debug("NewsArticleHttpServer: Starting at port ${getListeningPort()}")
    }

    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port ${getListeningPort()}")
    }

    fun getListeningPort(): Int = server.listeningPort
}
