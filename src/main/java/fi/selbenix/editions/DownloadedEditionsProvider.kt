package fi.selbenix.editions

import java.util.UUID

/**
 * Lists the editions that have been downloaded.
 */
interface DownloadedEditionsProvider {
    /**
     * An empty array, never null, when nothing has been downloaded.
     */
    fun downloadedEditions(): Array<UUID>
}
