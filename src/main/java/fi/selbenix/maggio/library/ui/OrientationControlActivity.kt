/*
 * Base activity that locks phones to portrait and lets every other device rotate. The device kind
 * comes from the device_type string resource. It also offers helpers that hide or show the support
 * action bar.
 */
package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import fi.joroistenlehti.R

open class OrientationControlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied right after super.onCreate, so each subclass starts with this default unless it
        // later calls enableFullOrientationSupport.
        setDefaultOrientationSupport()
    }

    fun setDefaultOrientationSupport() {
        if (isPhone()) {
            // portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            enableFullOrientationSupport()
        }
    }

    private fun isPhone(): Boolean {
        val deviceType = resources.getString(R.string.device_type)
        // Exact, case-sensitive match; any other resource value counts as not a phone and gets
        // full rotation.
        return deviceType == "phone"
    }

    fun enableFullOrientationSupport() {
        // full orientation support
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    /**
     * Hides the ActionBar if it's non-null.
     */
    fun hideActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Shows the ActionBar if it's non-null.
     */
    fun showActionBar() {
        supportActionBar?.show()
    }
}
