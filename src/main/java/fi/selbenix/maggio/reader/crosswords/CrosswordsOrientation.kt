package fi.selbenix.maggio.reader.crosswords

/**
 * The direction in which a crossword word runs: across or down.
 */
enum class CrosswordsOrientation {
    /**
     * HORIZONTAL is a word running across, VERTICAL one running down.
     */
    HORIZONTAL,
    VERTICAL,
}
