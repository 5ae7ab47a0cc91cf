/*
 * Runs a merge function loaded from assets over the feed data and the texts fetched from the
 * configured URLs. merge reads the function asset first, then combines every URL download with
 * zip, moves to the scheduler and passes the list of texts to the merge object built from the feed
 * and the function. tryMerge wraps merge so that any failure is logged and the input comes back
 * unchanged. Download problems become Failure values: network error, timeout, bad status or
 * invalid UTF-8.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Handles running the news feed merge scripts.
 *
 * The actual run is done by a [MergeCallerMerge].
 */
class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (feed: String, merge: String) -> MergeCallerMerge = MergeCallerMerge.Companion::duktape,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory
) {
    sealed class Failure : Exception() {
        data class AssetNotFound(val name: String) : Failure()
        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()
        data class MergeDataBadFormat(val url: URL) : Failure()
        data class NetworkError(val error: Throwable) : Failure()
        data class JSException(val error: Throwable) : Failure()
        data class TimedOut(val url: URL) : Failure()
        object MergeFailure : Failure()
    }

    /**
     * The returned Single never fails, because every error is replaced by the original data.
     */
    fun tryMerge(data: String): Single<String> =
        merge(data)
            .doOnError { Log.warn("Error during merge, returning original data: $it") }
            .onErrorReturnItem(data)

    fun merge(data: String): Single<String> {
        // A missing asset fails before any URL is requested.
        val function = assetAccess.data(config.functionAsset)?.let { String(it, Charset.forName("UTF-8")) }
            ?: return Single.error(Failure.AssetNotFound(this.config.functionAsset))
        val merge = makeMerge(data, function)
        // zip fails as soon as one download fails, so one bad URL fails the whole merge.
        return this.urlsSingle()
            .observeOn(this.scheduler)
            .flatMap(merge.merge)
    }

    /**
     * The filter keeps only String items, so the list has the same order as config.urls.
     */
    fun urlsSingle(): Single<List<String>> {
        // zip hands the results back as an untyped array
        return config.urls.map { urlSingle(it) }.let { Single.zip(it) { list -> list.filterIsInstance<String>() } }
    }

    /**
     * config.timeout is in seconds: 10 gives the request 10000 ms and the Rx timeout 10 s. The
     * timeout comes after onErrorResumeNext, so TimedOut is not wrapped as NetworkError.
     */
    fun urlSingle(url: URL): Single<String> =
        urlSingleFactory.makeMemorySingle(
            URLDownloadRequest(
                url = url,
                timeout = config.timeout * 1000,
            ),
        )
            .onErrorResumeNext { Single.error(Failure.NetworkError(it)) }
            .timeout(config.timeout.toLong(), TimeUnit.SECONDS, scheduler, Single.error(Failure.TimedOut(url)))
            .flatMap {
                // Redirect codes pass this check; a 404 gives MergeUrlBadStatus.
                if (it.statusCode !in 200..399) {
                    return@flatMap Single.error<String>(Failure.MergeUrlBadStatus(url, it.statusCode))
                }
                val str = it.bytes.asOptionalUTF8()
                    ?: return@flatMap Single.error<String>(Failure.MergeDataBadFormat(url))
                Single.just(str)
            }
}

/**
 * Strict UTF-8 decoding: a decoder reports malformed input, which gives null instead of
 * replacement characters.
 */
private fun ByteArray.asOptionalUTF8(): String? =
    try {
        Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(this)).toString()
    } catch (e: CharacterCodingException) {
        null
    }
