/*
 * Callbacks keyed by edition id that follow one edition download from start through progress to
 * success or failure.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * Receives the progress of an edition download started through [EditionPresenter.downloadEdition].
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(editionId: UUID)

    fun editionDidDownload(editionId: UUID)

    fun editionDidFailDownload(editionId: UUID, exception: Exception?)

    /**
     * A refusal because the user has no entitlement, reported apart from other download failures.
     */
    fun editionDidFailWithNoEntitlements(editionId: UUID)

    fun editionDownloadProgress(
        editionId: UUID,
        progress: Float,
        isEditionBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long
    )
}
