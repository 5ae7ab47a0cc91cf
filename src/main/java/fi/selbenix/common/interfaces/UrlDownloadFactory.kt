package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * Makes downloads that save the response into a file or keep it in memory.
 */
interface UrlDownloadFactory {
    fun downloadToFile(url: URL, destinationFile: File): URLDownload

    /**
     * The response is kept in memory; downloadToFile writes it to a file instead.
     */
    fun downloadToMemory(url: URL): URLDownload
}
