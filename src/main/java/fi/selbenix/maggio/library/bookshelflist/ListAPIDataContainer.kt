package fi.selbenix.maggio.library.bookshelflist

/**
 * Pairs the parsed lists with the exact response text they came from, so both stay in step.
 */
data class ListAPIDataContainer(
    /** Parsed data */
    val listAPIData: ListAPIData,
    /** Original UTF-8 encoded string */
    val rawData: String
)
