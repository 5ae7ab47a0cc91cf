/*
 * Serves Picasso downloads through a Cronet engine whose HTTP disk cache lives in a subdirectory
 * of the app cache, sized from the disk that holds it. create builds that engine and must run off
 * the main thread. load opens one HttpURLConnection per request and uses connectivity and
 * Picasso's network policy to decide whether caches may be used. It then hands the body stream to
 * Picasso. shutdown stops the engine.
 */
package fi.selbenix.common

import android.content.Context
import android.net.Uri
import android.os.StatFs
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.chromium.net.CronetEngine

/**
 *  Picasso [Downloader] with filesystem caching.
 *  It makes HTTP(S) requests through cronet.
 */
class PicassoCronetDownloader(private val cronetEngine: CronetEngine,
                              private val networkStateProvider: NetworkStateProvider) : Downloader{
    companion object {
        fun create(context: Context, networkStateProvider: NetworkStateProvider, cacheDirName: String = "picasso-cache-2"): PicassoCronetDownloader {
            // Creating the directory and querying its disk with StatFs are file I/O, which this
            // check keeps off the main thread.
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            return create(
                    networkStateProvider,
                    CronetFactory.create(context, false, CronetFactory.CacheConfig(cacheDir, calculateDiskCacheSize(cacheDir))))
        }

        fun create(networkStateProvider: NetworkStateProvider,
                   cronetEngine: CronetEngine): PicassoCronetDownloader = PicassoCronetDownloader(cronetEngine, networkStateProvider)

        /**
         * Removes the old unsuffixed cache directory, which the default cacheDirName no longer
         * uses.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val legacyCacheDir = legacyCacheDir(context)
            if (legacyCacheDir.exists()) {
                Helpers.deleteDirectory(legacyCacheDir)
            }
        }
    }

    /**
     * True when offline, when the policy is 0, when it is offline-only, or when it turns off disk
     * reads or disk writes. For example, when online with a nonzero policy that sets none of those
     * flags, the result is false.
     */
    private fun useCaches(networkPolicy: Int) =
            !networkStateProvider.isInternetConnectionAvailable ||
                    networkPolicy == 0 ||
                    NetworkPolicy.isOfflineOnly(networkPolicy) ||
                    !NetworkPolicy.shouldReadFromDiskCache(networkPolicy) ||
                    !NetworkPolicy.shouldWriteToDiskCache(networkPolicy)

    @Throws(IOException::class)
    override fun load(uri: Uri?, networkPolicy: Int): Downloader.Response {
        val connection = cronetEngine.openConnection(URL(uri?.toString())) as HttpURLConnection
        // Must be set before connect() to affect this request.
        connection.useCaches = useCaches(networkPolicy)
        connection.connect()
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage

        // Redirect and error codes alike are rejected. The connection is closed before throwing so
        // it is not left open.
        if (responseCode >= 300) {
            connection.disconnect()
            throw Downloader.ResponseException("$responseCode $responseMessage", networkPolicy, responseCode)
        }

        // When the header is absent or tryCatch yields null, the length is reported as 0.
        val contentLength = tryCatch { connection.getHeaderField("content-length")?.toLong() } ?: 0L
        // false marks the body as not served from cache. The connection stays open while Picasso
        // reads the stream.
        return Downloader.Response(connection.inputStream, false, contentLength)
    }

    override fun shutdown() {
        tryCatch {
            cronetEngine.shutdown()
        }
    }
}

private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

/**
 * mkdirs runs on every call and leaves an existing directory as it is.
 */
private fun cacheDir(context: Context, cacheDirName: String): File =
    File(context.applicationContext.cacheDir, cacheDirName).apply { mkdirs() }

/**
 * Picasso's former default cache directory.
 */
private fun legacyCacheDir(context: Context): File = File(context.applicationContext.cacheDir, "picasso-cache")

/**
 * 2% of the disk that holds the directory, kept between 5 and 50 MB.
 */
private fun calculateDiskCacheSize(dir: File): Long {
    // The result is 2% of the disk's total size. For example, a 1 GB disk gives about 20 MB, and a
    // 100 MB disk gives 2 MB, which the clamp below raises to 5 MB. If tryCatch yields null, 5 MB
    // is used.
    val size = tryCatch { StatFs(dir.absolutePath).let { it.blockCountLong * it.blockSizeLong } / 50 } ?: MIN_DISK_CACHE_SIZE
    return size.coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)
}
