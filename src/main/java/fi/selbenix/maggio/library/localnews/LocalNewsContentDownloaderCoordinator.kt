package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedAssetsDownloadCoordinator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesDownloadCoordinator

/**
 * A coordinator in charge of exposing the front image and asset download coordinators for
 * local news custom content.
 */
class LocalNewsContentDownloaderCoordinator
    /**
     * Only holds the two coordinators; it adds no behaviour of its own.
     */
    constructor(
        val frontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator,
        val newsFeedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator) {


}
