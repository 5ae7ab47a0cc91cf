package fi.selbenix.maggio.reader.crosswords

/**
 * Receives the user's input on a [PuzzleView].
 */
interface PuzzleViewListener {
    fun boxTapped(boxId: String)

    /**
     * The new character comes as a String for the box with this id.
     */
    fun charChanged(boxId: String, char: String)

    fun goBack()

    fun switchOrientation()
}
