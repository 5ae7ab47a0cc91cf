/*
 * Holds the chosen image content and whether it is a fallback, false by default.
 */
package fi.selbenix.maggio.library.n3k

data class ImageSelectionInfo(
    val imageContent: DisplayItem.Image.ImageContent,
    val isFallback: Boolean = false,
)
