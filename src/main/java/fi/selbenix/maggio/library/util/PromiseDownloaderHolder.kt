/*
 * Holds one shared PromiseDownloader. configure must run before promiseDownloader(), which
 * otherwise throws IllegalStateException, and a repeated configure replaces the instance.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.IUrlDownloadQueue

object PromiseDownloaderHolder {

    private var promiseDownloader: PromiseDownloader? = null

    fun configure(downloadQueue: IUrlDownloadQueue) {
        promiseDownloader = PromiseDownloader(downloadQueue)
    }

    fun promiseDownloader(): PromiseDownloader {
        return promiseDownloader ?: throw IllegalStateException("Class not configured")
    }
}
