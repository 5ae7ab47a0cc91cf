/*
 * Applies a ButtonDisplayConfig to an Android Button, setting its font, text size, text color, a
 * rounded bordered background and capitalization.
 */
package fi.selbenix.maggio.library.ui.config

import android.util.TypedValue
import android.widget.Button

import fi.joroistenlehti.R
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.ui.RoundBorderBackgroundDrawable

fun configureButtonStyle(button: Button, buttonDisplayConfig: ButtonDisplayConfig) {
    button.typeface = typeface(buttonDisplayConfig.font.name)
    // The size is read as scaled pixels, so it follows the user's font scale setting.
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonDisplayConfig.font.size)
    // Each color group is resolved with the button's own context.
    button.setTextColor(buttonDisplayConfig.textColor.colorForCurrentTheme(button.context))

    // Replaces any existing background; corner radius and stroke width come from dimension
    // resources rather than from the config.
    button.background = RoundBorderBackgroundDrawable(
        cornerRadius = button.resources.getDimension(R.dimen.m_button_corner_radius),
        backgroundColor = buttonDisplayConfig.backgroundColor.colorForCurrentTheme(button.context),
        strokeWidth = button.resources.getDimension(R.dimen.m_button_stroke_width),
        foregroundColor = buttonDisplayConfig.borderColor.colorForCurrentTheme(button.context),
    )
    button.isAllCaps = buttonDisplayConfig.allCaps
}
