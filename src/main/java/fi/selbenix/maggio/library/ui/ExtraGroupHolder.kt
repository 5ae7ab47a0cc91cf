/*
 * Pairs a SettingsViewGroup with the card view and the optional title view that display it.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.TextView
import fi.selbenix.maggio.library.io.model.SettingsViewGroup

data class ExtraGroupHolder(
    val group: SettingsViewGroup,
    val cardView: View,
    val title: TextView?,
)
