package fi.selbenix.maggio.library.n3k

/**
 * Represents a specification for a drop shadow
 */
data class DisplayShadow(
    val color: DisplayColorVariants,
    val radius: Double,
    val offset: Size,
)
