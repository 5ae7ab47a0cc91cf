/*
 * Shows the text of the raw licenses resource in one TextView, after calling
 * startLaunchActivityIfNeeded with the saved state and before super.onCreate or the layout is set.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.widget.TextView
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded

class LegalInformationActivity : OrientationControlActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_activity_legal_information)
        // The whole resource is read synchronously during onCreate.
        findViewById<TextView>(R.id.legalInformationTextView).text = Helpers.loadRawStringResource(
            this,
            R.raw.licenses
        )
    }
}
