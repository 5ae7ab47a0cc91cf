/*
 * Factory that hands out NewsSectionOpener instances, all sharing one section base URL.
 */
package fi.selbenix.maggio.library.news

internal class NewsSectionOpenerController(private val sectionBaseUrl: String) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener = NewsSectionOpener(sectionBaseUrl)
}
