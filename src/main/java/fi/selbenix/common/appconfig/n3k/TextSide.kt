package fi.selbenix.common.appconfig.n3k

/** The side of the line a text is set against. */
enum class TextSide {
    LEFT,
    RIGHT,
    /**
     * Centres the text on the line instead of setting it against a side.
     */
    CENTER
}
