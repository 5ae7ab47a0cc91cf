package fi.selbenix.common

import android.content.Context

/**
 * An ad network that makes banner ads from the ad data of the app config; registered under [id].
 */
interface AdViewProvider {
    /**
     * The name under which the app config's ad data selects this provider.
     */
    val id: String

    var context: Context?

    var usPrivacyConsentString: String?

    var iabConsentString: String?

    /**
     * Returns null when no ad fits the data and the width.
     */
    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?
}
