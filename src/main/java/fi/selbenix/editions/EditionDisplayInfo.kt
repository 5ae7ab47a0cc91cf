package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date

/**
 * Abstraction for the public metadata needed to display edition covers and titles.
 */
data class EditionDisplayInfo(
    val coverSize: IntSize,
    val title: String,
    val description: String?,
    val date: Date,
    val downloadDate: Date?,
    val isFree: Boolean,
)
