package fi.selbenix.editions

import java.util.UUID

/**
 * Both delete calls report completion through callbacks rather than return values.
 */
interface DownloadedEditionsManager {
    /**
     * Delete an edition that was previously downloaded.
     *
     * @param onFinished Will be called after the deletion is done.
     */
    fun deleteEdition(id: UUID, onFinished: () -> Unit)

    /**
     * Delete all the editions that were previously downloaded.
     * @param onEdition Will be called once for each edition deleted.
     * @param onFinished Will be called after all the deletions are done.
     */
    fun deleteAllDownloadedEditions(onEdition: (id: UUID) -> Unit, onFinished: () -> Unit)
}
