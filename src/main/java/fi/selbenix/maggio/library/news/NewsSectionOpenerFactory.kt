package fi.selbenix.maggio.library.news

/**
 * Makes a [NewsSectionOpener] for the screen that registered the factory.
 */
interface NewsSectionOpenerFactory {
    /**
     * The result is nullable, so callers must handle there being no opener.
     */
    fun newSectionOpener(): NewsSectionOpener?
}
