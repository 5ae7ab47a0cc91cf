/*
 * Describes which paywall layer to show for one article, along with the meter strip texts and the
 * HTML file behind each layer. Texts and files a state does not need default to null.
 */
package fi.selbenix.maggio.library.news.paywall

import java.io.File

data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: File? = null,
    val paywallFile: File? = null,
    val paywallOverlayFile: File? = null,
    val freeStoriesLeft: Int
) {
    enum class State {
        PAYWALL,
        PAYWALL_OVERLAY,
        METER_OVERLAY,
        METER_STRIP,
        NONE
    }
}
