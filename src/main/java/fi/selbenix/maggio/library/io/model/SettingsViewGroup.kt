/*
 * Describes one settings group: its buttons, an optional title and an optional display config for
 * those buttons.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewGroup(
    @SerializedName("buttons") val buttons: Array<SettingsViewButton>,
    @SerializedName("title") val title: String?,
    @SerializedName("button_display_config") val buttonDisplayConfig: ButtonDisplayConfig?
) {
    // Buttons are compared by content; the display config is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as SettingsViewGroup

        if (!buttons.contentEquals(other.buttons)) return false
        // Titles use plain equality, so two null titles match.
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        var result = buttons.contentHashCode()
        // A null title adds 0, so a button content hash of 5 with a null title gives 31 * 5 = 155.
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }
}
