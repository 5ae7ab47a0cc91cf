/*
 * Builds download manifests for an article's files and hands them to the Fetch downloader. The
 * companion turns a NewsArticle into a Manifest of one asset category: non-image assets, photos
 * the article HTML needs, or the other gallery photos. An instance downloads that manifest into
 * assetDir on a background executor and reports a single success flag. Each ManifestFile gets the
 * prefix plus the SHA-256 hash of the item's original URL as its third argument.
 */
package fi.selbenix.maggio.library.news.asset

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import java.util.concurrent.Executor

class NewsArticleAssetProvider(
    private val manifest: Manifest,
    private val assetDir: String,
    private val fetch: Fetch,
) {
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    /**
     * An empty manifest calls completion with true at once, on the caller's thread. Otherwise
     * completion runs later from the Fetch delegate callbacks.
     */
    fun fetchAssets(isBackgroundDownload: Boolean, completion: (Boolean) -> Unit) {
        if (manifest.files.isEmpty()) {
            completion(true)
        } else {
            fetchAssetsForNonEmptyManifest(isBackgroundDownload, completion)
        }
    }

    private fun fetchAssetsForNonEmptyManifest(isBackgroundDownload: Boolean, completion: (Boolean) -> Unit) {
        // The download starts on the CPU executor, so the caller's thread is not blocked.
        // isBackgroundDownload is passed to Fetch unchanged.
        backgroundExecutor.execute {
            fetch.startDownloadingManifest(manifest, assetDir, object : Download.DownloadDelegate {
                // Only failure and overall success reach completion. Progress and per-file events
                // are ignored, so the caller gets one boolean per manifest.
                override fun onDownloadFail(download: Download, error: Exception?) {
                    completion(false)
                }

                override fun onDownloadProgress(download: Download, downloaded: Long, size: Long) {
                }

                override fun onDownloadSuccess(download: Download) {
                    completion(true)
                }

                override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
                }
            }, isBackgroundDownload)
        }
    }

    companion object {

        /**
         * Prepended to the SHA-256 hash of a URL in every ManifestFile built below.
         */
        private const val URL_HASH_PREFIX = "urlhash-"

        fun manifestFromArticle(
            article: NewsArticle,
            assetType: NewsArticleAssetType,
            screenSize: IntSize,
            scale: Int,
        ): Manifest {
            val files = arrayListOf<ManifestFile>()

            // The photo types split by requiredByHtml. A photo with true goes only into
            // PHOTOS_REQUIRED_BY_HTML, and one with false goes only into GALLERY_PHOTOS.
            when (assetType) {
                NewsArticleAssetType.ASSETS -> {
                    files.addAll(nonImageFiles(article))
                }
                NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> {
                    files.addAll(imageFiles(article, screenSize, scale, true))
                }
                NewsArticleAssetType.GALLERY_PHOTOS -> {
                    files.addAll(imageFiles(article, screenSize, scale, false))
                }
            }

            return Manifest(files)
        }

        private fun nonImageFiles(article: NewsArticle): List<ManifestFile> {
            val files = arrayListOf<ManifestFile>()

            // A null assets list yields an empty list. Every asset becomes a ManifestFile with -1L
            // and 0 as its last two arguments.
            article.assets?.forEach { newsAsset ->
                files.add(ManifestFile(newsAsset.url, newsAsset.localName, "$URL_HASH_PREFIX${Helpers.sha256Hash(newsAsset.url)}", -1L, 0))
            }
            return files
        }

        private fun imageFiles(article: NewsArticle, screenSize: IntSize, scale: Int, required: Boolean): List<ManifestFile> {
            val files = arrayListOf<ManifestFile>()

            // Galleries are flattened into one list. A photo is skipped when it has no localName
            // or when its requiredByHtml differs from the requested flag.
            article.photoGalleries?.forEach { newsPhotoGallery ->
                newsPhotoGallery.forEach { newsPhoto ->
                    if (newsPhoto.localName != null && newsPhoto.requiredByHtml == required) {
                        // Only scalable photos get a URL sized for screenSize and scale in FIT
                        // mode. Others are fetched from their original URL.
                        val fetchUrl = if (newsPhoto.canScale) ScaledImageUrlProvider.scaledImageUrl(newsPhoto.url, screenSize, scale, ScaledImageUrlProvider.ScaledImageMode.FIT) else newsPhoto.url
                        // The hash comes from the original URL, not fetchUrl, so a photo keeps the
                        // same hash whatever screen size built the manifest.
                        files.add(ManifestFile(fetchUrl, newsPhoto.localName, "$URL_HASH_PREFIX${Helpers.sha256Hash(newsPhoto.url)}", -1L, 0))
                    }
                }
            }
            return files
        }
    }
}
