/*
 * Downloads an asset pack's manifest and files into directories under baseDir named from the
 * manifest URL, then hands the resulting AssetPack to a completion. requestAssetPack stores the
 * completion and, on the filesystem executor, makes sure the assets directory exists before
 * starting the fetch with this object as its delegate. The delegate callbacks clear the download
 * reference and post the result to callbackQueue. The completion receives (pack, true) on success
 * and (null, false) on failure.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download

import java.io.File
import java.util.concurrent.Executor

class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {
    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }

    /**
     * Every completion call is posted here, so results never come straight from the executor or
     * from the fetch callbacks.
     */
    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()

    /**
     * Only the latest completion is kept, so a second request replaces the first caller's
     * callback.
     */
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null

    /**
     * This is recomputed on each read. A URL that maps to name X gives baseDir/X-assets, next to
     * the manifest at baseDir/X, and OldAssetPackCleaner depends on that pairing.
     */
    private val assetsDirPath: String
        get() {
            val assetsDirName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets"
            return File(baseDir, assetsDirName).absolutePath
        }

    /**
     * If no name can be made from the URL, an error report is sent and the path is an empty
     * string.
     */
    private val manifestFilePath: String
        get() {
            val manifestFileName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
                ?: run {
                    RichieErrorReporting.sendErrorReport(
                        "Could not generate manifest filename",
                        "Context", mapOf("URL" to manifestUrl)
                    )
                    return ""
                }
            return File(baseDir, manifestFileName).absolutePath
        }

    /**
     * This is set when the fetch starts and cleared in both terminal callbacks.
     */
    private var download: Download? = null
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    override fun onDownloadFail(download: Download, exception: Exception?) {
        this.download = null
        callbackQueue.post { completion?.invoke(null, false) }
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null

        // The pack points at the same directory the files were downloaded into.
        val assetPack = AssetPack(assetsDirPath,
            drawableTargetDensity,
            displayDpiScale,
            UiThreadExecutor,
            backgroundExecutor)
        callbackQueue.post { completion?.invoke(assetPack, true) }
    }

    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        this.completion = completion

        // Resolving the paths and creating the directory touch the disk, so they run off the
        // caller's thread.
        backgroundExecutor.execute {
            val manifestFilePath = manifestFilePath
            val assetPackFilePath = assetsDirPath

            val assetPackFile = File(assetPackFilePath)
            if (!assetPackFile.exists()) {
                // An existing directory is reused, and mkdirs runs only when the directory is
                // missing.
                if (!assetPackFile.mkdirs()) {
                    // Here the completion is posted to callbackQueue and no download is started.
                    callbackQueue.post { this.completion?.invoke(null, false) }
                    return@execute
                }
            }

            download = fetch.startDownloadingManifest(manifestUrl, manifestFilePath, assetPackFilePath, this@AssetPackRequest)
        }
    }

    /**
     * Progress and per-file events are ignored; only success or failure reaches the completion.
     */
    override fun onDownloadProgress(download: Download, downloaded: Long, total: Long) { }
    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) { }
}
