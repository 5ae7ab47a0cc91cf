package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

/**
 * Queue that runs [URLDownload]s; [urlDownloadFactory] makes the downloads that it takes.
 */
interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)

    /**
     * With [atHead] true the download goes before the ones already waiting.
     */
    fun queueDownload(download: URLDownload, atHead: Boolean)

    fun cancelAllDownloads()

    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)
}
