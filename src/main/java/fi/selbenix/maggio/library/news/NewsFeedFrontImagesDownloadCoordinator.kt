/*
 * Chooses the image size used for downloading front images from the network state: on Wi-Fi each
 * article gets its maximum size, otherwise its current size. Both branches hand a per-article size
 * function to the downloader and return its promise unchanged, with allowPixelMatching passed on
 * to the size calculator.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.networking.NetworkStateProvider

import nl.komponents.kovenant.Promise

class NewsFeedFrontImagesDownloadCoordinator(
    private val frontImagesDownloader: NewsFeedFrontImagesDownloader,
    private val networkStateProvider: NetworkStateProvider,
    private val newsFeedFrontImagesSizeCalculator: NewsFeedFrontImagesSizeCalculator,
    private val allowPixelMatching: Boolean
) {

    /**
     * downloadFlag is not read here and goes through to the downloader as given.
     */
    fun downloadFrontImages(articles: Array<NewsArticle>, downloadFlag: Boolean): Promise<Unit, Exception> {
        return if (networkStateProvider.isWifiAvailable) {
            downloadMaxSizeImages(articles, downloadFlag)
        } else {
            downloadCurrentSizeImages(articles, downloadFlag)
        }
    }

    private fun downloadCurrentSizeImages(articles: Array<NewsArticle>, downloadFlag: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articles, downloadFlag) { article ->
            newsFeedFrontImagesSizeCalculator.currentSizeForFrontImage(article, allowPixelMatching)
        }
    }

    private fun downloadMaxSizeImages(articles: Array<NewsArticle>, downloadFlag: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articles, downloadFlag) { article ->
            newsFeedFrontImagesSizeCalculator.maxSizeForFrontImage(article, allowPixelMatching)
        }
    }
}
