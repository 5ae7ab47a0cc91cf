package fi.selbenix.editions

import java.util.UUID

/**
 * Sizes are reported in bytes as Long through callbacks.
 */
interface EditionsDiskUsageProvider {
    /**
     * Gets the total disk usage of all downloaded editions, in bytes.
     */
    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (bytes: Long) -> Unit)

    /**
     * Gets the disk usage of a certain downloaded edition, in bytes.
     */
    fun diskUsageByDownloadedEdition(id: UUID, callback: (bytes: Long) -> Unit)
}
