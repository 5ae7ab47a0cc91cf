/*
 * Turns bookshelf list operations into HTTP requests and runs them as Rx Singles that fail with
 * typed Failure values. Each operation has two steps: a make…Request method builds the request
 * through the api and may throw before anything is sent, and a matching method runs it through the
 * request factory's in-memory Single. Transport errors become Failure.NetworkError and unexpected
 * status codes become Failure.BadStatus. For getAll, a body that cannot be parsed becomes
 * Failure.BadData, and every failure is tagged with its operation.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.rxjava.Single
import java.net.MalformedURLException

/** Manages the communications with the Bookshelf List APIs */
class ListAPINetworking(
    private val api: ListAPI,
    private val requestFactory: URLSingleFactory,
    private val bookshelfListParser: ListAPIParser,
) {
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeAddRequest(add: Operation.Add): URLDownloadRequest {
        return api.addRequest(add.list, add.item, add.body)
    }

    /**
     * Any 2xx status counts as success, so a 204 emits Unit while a 404 fails with BadStatus
     * carrying 404.
     */
    fun add(add: Operation.Add, request: URLDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { e -> Single.error(Failure.NetworkError(add, e)) }
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..299 -> Single.just(Unit)
                    else -> Single.error(Failure.BadStatus(add, response.statusCode))
                }
            }
    }

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeDeleteRequest(delete: Operation.Delete): URLDownloadRequest {
        return api.deleteRequest(delete.list, delete.item)
    }

    fun delete(delete: Operation.Delete, request: URLDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { e -> Single.error(Failure.NetworkError(delete, e)) }
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..299 -> Single.just(Unit)
                    else -> Single.error(Failure.BadStatus(delete, response.statusCode))
                }
            }
    }

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeGetAllRequest(): URLDownloadRequest {
        return api.getAllRequest()
    }

    fun getAll(request: URLDownloadRequest): Single<ListAPIDataContainer> {
        // onErrorResumeNext sits before flatMap, so only transport errors become NetworkError, and
        // BadStatus or BadData raised later pass through unchanged.
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { e -> Single.error(Failure.NetworkError(Operation.GetAll, e)) }
            .flatMap { response ->
                when (response.statusCode) {
                    // Unlike add and delete, only an exact 200 is accepted here, so a 204 ends in
                    // BadStatus.
                    200 -> {
                        try {
                            // The raw text is kept next to the parsed data so callers get both,
                            // and the parser throws on bad JSON, which is caught below.
                            val rawData = String(response.bytes, Charsets.UTF_8)
                            val data = ListAPIDataContainer(
                                bookshelfListParser.parse(rawData),
                                rawData
                            )
                            Single.just(data)
                        } catch (e: Exception) {
                            // Any exception from decoding or parsing is reported as BadData tagged
                            // with GetAll.
                            Single.error(Failure.BadData(Operation.GetAll, e))
                        }
                    }
                    else -> Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                }
            }
    }
}
