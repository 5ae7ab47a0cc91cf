/*
 * Opens a section front by pushing a NewsSectionFragment whose URL combines the parsed link with
 * the base URL. Nothing happens when no library presenter is available.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

class NewsSectionOpener(private val sectionBaseUrl: String) {
    fun openSection(id: UniversalLinkParserResult.SectionFrontUrl) {
        val presenter = Provider.libraryFragmentPresenter.value
        if (presenter != null) {
            presenter.pushFragment(NewsSectionFragment.newInstance(id.urlWithBase(sectionBaseUrl)), "DynamicSectionFront")
        }
    }
}
