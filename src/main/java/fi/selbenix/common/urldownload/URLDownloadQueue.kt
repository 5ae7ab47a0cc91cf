/*
 * Runs URL downloads through Cronet while capping how many run at once. Downloads wait in a deque
 * and move to a running list as slots free up. Every change to both collections is posted to
 * backgroundExecutor, so with the default single-thread executor they are only touched from one
 * thread. onDownloadCompleted, reported by the request layer, frees a slot and pulls the next
 * waiting download.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

class URLDownloadQueue @JvmOverloads constructor(
    private val name: String,
    context: Context,
    override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null
) : IUrlDownloadQueue, CronetRequestCompletionListener {

    private var maxConcurrency = 10
    /**
     * Waiting downloads; the head is started first, so downloads queued with atHead jump the line.
     */
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    private val runningURLDownloads: MutableList<URLDownload> = mutableListOf()

    private lateinit var cronetEngine : CronetEngine
    private lateinit var requestFactory: CronetRequestFactory

    /**
     * This task is posted first, so on a FIFO executor the engine and requestFactory exist before
     * any queued startNextDownload task reads them.
     */
    init {
        initHttpClient(context)
    }

    @Synchronized override fun cancelAllDownloads() {
        this.backgroundExecutor.execute {
            // Snapshots are taken before clearing, so the cancel loops iterate copies rather than
            // the emptied live collections.
            val urlDownloads: List<URLDownload> = ArrayList(this.urlDownloads)
            val runningURLDownloads: List<URLDownload> = ArrayList(this.runningURLDownloads)
            this.urlDownloads.clear()
            this.runningURLDownloads.clear()
            for (urlDownload in runningURLDownloads) {
                urlDownload.cancel()
            }
            for (urlDownload in urlDownloads) {
                urlDownload.cancel()
            }
        }
    }

    @Synchronized override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Only waiting downloads are checked, so a matching download that is already running
            // is not cancelled. Cancelled entries stay in the deque and are skipped by
            // startNextDownload.
            val urlDownloads = ArrayList(this.urlDownloads)
            for (otherUrlDownload in urlDownloads) {
                if (otherUrlDownload.url == download.url) {
                    otherUrlDownload.cancel()
                }
            }
            queueDownload(download, true)
        }
    }

    @Synchronized override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        // Values below 1 are ignored with a warning and leave the previous cap in place.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }
        maxConcurrency = maxConcurrentDownloads
    }

    override fun toString(): String {
        return ("URLDownloadQueue{" +
                "mURLDownloads=" + urlDownloads +
                ", mRunningURLDownloads=" + runningURLDownloads +
                ", mName='" + name + '\'' +
                ", mUrlDownloadFactory=" + urlDownloadFactory +
                ", mMaxConcurrency=" + maxConcurrency +
                '}')
    }

    @Synchronized override fun queueDownload(download: URLDownload, atHead: Boolean) {
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            if (atHead) {
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }
            startNextDownload()
        }
    }

    @Synchronized private fun startNextDownload() {
        backgroundExecutor.execute {
            // Each pass starts at most one download and then reposts itself. With maxConcurrency 2
            // and three waiting, the first two passes start A and B. The third pass sees two
            // running and leaves C until a completion.
            if (runningURLDownloads.size >= maxConcurrency) {
                return@execute
            }

            val nextInLine: URLDownload = urlDownloads.pollFirst() ?: return@execute

            // A cancelled entry is dropped here and the next one is tried, so it never takes a
            // slot.
            if (nextInLine.isCanceled) {
                startNextDownload()
                return@execute
            }
            runningURLDownloads.add(nextInLine)
            nextInLine.setQueue(this)
            Log.debug("Starting download for URL: " + nextInLine.url)
            nextInLine.notifyListenerOnStart()

            val request = requestFactory.request(nextInLine)

            // An IllegalArgumentException from start is logged with the URL and rethrown, which
            // ends this task before the refill repost.
            try {
                request.start()
            } catch (e: IllegalArgumentException) {
                Log.error("Missing content type for URL: " + nextInLine.url)
                throw e
            }

            startNextDownload()
        }
    }

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            cronetEngine = CronetFactory.create(context, UrlDownloadQueueSettings.isCertificatePinningDisabled(), cacheConfig)
            requestFactory = CronetRequestFactory(cronetEngine, Executors.newSingleThreadExecutor(), this)
        }

    }

    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: " + download.url)
            // This only removes the download from the bookkeeping; it does not call cancel() or
            // start another download.
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            // Freeing the slot before startNextDownload lets the next waiting download take it.
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }
}
