/*
 * Pulls a section-front link out of an Intent's extras and passes it to the callback; nothing is
 * called when the extras or the value are absent.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

class IntentSectionUrlOpener(private val callback: (UniversalLinkParserResult.SectionFrontUrl) -> Unit) {
    fun openSectionUrlFromIntent(intent: Intent) {
        val sectionUrlData: UniversalLinkParserResult.SectionFrontUrl? = intent.extras?.getParcelable(SECTION_URL_KEY)
        sectionUrlData?.let { callback(it) }
    }

    /**
     * True whenever the key is present, even if its stored value is null or of another type.
     */
    fun checkSectionUrlFromIntent(intent: Intent) =
        intent.extras?.containsKey(SECTION_URL_KEY) == true

    companion object {
        const val SECTION_URL_KEY = "section-url-data"
    }
}
