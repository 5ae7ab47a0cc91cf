/*
 * Turns news articles into a download manifest of scaled list image URLs and runs it through Fetch
 * on a background executor, reporting the outcome as a promise. Each downloaded file is announced
 * to the images store so that the loader waiting on that path can show it. After the manifest is
 * built and handed off, the feed's images are purged through the store.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Mutable
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile

import java.util.ArrayList

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedFrontImagesDownloader(
    private val feedUrl: String,
    private val imagesStore: NewsFeedFrontImagesStore,
    private val fetch: Fetch,
    private val screenScale: Int,
    private val imagePathProvider: (String) -> String
) {
    /**
     * Each manifest file's hashed name is this prefix followed by the SHA-256 hash of its scaled
     * URL.
     */
    private val URL_HASH_PREFIX = "urlhash-"
    private val backgroundExecutor = ExecutorPool.cpuExecutor

    private fun manifestFromArticles(
        articles: Array<NewsArticle>,
        imageSizeProvider: (NewsArticle) -> IntSize
    ): Manifest {
        val manifestFiles = ArrayList<ManifestFile>()
        for (article in articles) {
            val url = article.listImageUrl
            // Articles without a list image URL are left out of the manifest.
            if (url.isNullOrEmpty()) {
                continue
            }

            var imageSize = imageSizeProvider.invoke(article)
            // A zero width or height gives no usable size, so the article is skipped.
            if (imageSize.width == 0 || imageSize.height == 0) {
                continue
            }

            val currentMaxSize = Mutable<IntSize>()
            val articleIdString = article.uuid().toString()

            // When the store returns true, the size it put into currentMaxSize replaces the
            // requested one, so the scaled URL and file name follow that size.
            if (imagesStore.imageAvailableForSize(imagePathProvider.invoke(articleIdString), imageSize, currentMaxSize)) {
                imageSize = currentMaxSize.value
            }

            val scaledUrl = ScaledImageUrlProvider.scaledImageUrl(url, imageSize, screenScale, ScaledImageUrlProvider.ScaledImageMode.CROP, article.thumbnailCrop?.centerX, article.thumbnailCrop?.centerY)
            // The file name is built by the store from the article id plus the chosen size.
            val fileName = imagesStore.appendSizeInformationToFileName(articleIdString, imageSize)
            val hashedName = URL_HASH_PREFIX + Helpers.sha256Hash(scaledUrl)
            manifestFiles.add(ManifestFile(scaledUrl, fileName, hashedName, -1, 0))
        }
        return Manifest(manifestFiles)
    }

    fun downloadImages(articles: Array<NewsArticle>, downloadFlag: Boolean, imageSizeProvider: (NewsArticle) -> IntSize): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        backgroundExecutor.execute {
            val manifest = try {
                manifestFromArticles(articles, imageSizeProvider)
            } catch (e: Exception) {
                // If building the manifest throws, the promise is rejected and the purge still
                // runs before returning.
                deferred.reject(e)
                imagesStore.purgeImagesFromFeed(feedUrl, articles)
                return@execute
            }
            // An empty manifest resolves at once without starting Fetch.
            if (manifest.files.isNotEmpty()) {
                fetch.startDownloadingManifest(manifest, imagesStore.feedPath(feedUrl), object : Download.DownloadDelegate {
                    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
                        // Listeners compare this path with the path they requested, so only a
                        // matching loader reacts.
                        imagesStore.newImageAvailable(imagesStore.imagePathFromStoredPath(imagePathProvider.invoke(fileRelativePath)))
                    }

                    override fun onDownloadProgress(download: Download, currentByteCount: Long, expectedTotalByteCount: Long) {
                    }

                    override fun onDownloadFail(download: Download, error: Exception?) {
                        // A null error is replaced with a generic exception so the rejection
                        // always carries a value.
                        deferred.reject(error ?: Exception("Could not download section front images"))
                    }

                    override fun onDownloadSuccess(download: Download) {
                        deferred.resolve(Unit)
                    }
                }, downloadFlag)
            } else {
                deferred.resolve(Unit)
            }

            // This runs once startDownloadingManifest returns, without waiting for the promise to
            // settle.
            imagesStore.purgeImagesFromFeed(feedUrl, articles)
        }

        // Returned at once; it settles later from the background task or from Fetch's callbacks.
        return deferred.promise
    }
}
