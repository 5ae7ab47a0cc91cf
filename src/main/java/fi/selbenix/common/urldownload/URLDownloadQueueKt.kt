/*
 * Supplies the default factory that wraps a URL into a URLDownload.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL

internal fun defaultUrlDownloadFactory(): UrlDownloadFactory {
    return object : UrlDownloadFactory {
        /**
         * File downloads pass the destination, while memory downloads take only the URL.
         */
        override fun downloadToFile(url: URL, destinationFile: File): URLDownload {
            return URLDownload(url, destinationFile)
        }

        override fun downloadToMemory(url: URL): URLDownload {
            return URLDownload(url)
        }
    }
}
