/*
 * Models the settings view configuration read from JSON through Gson's SerializedName keys: an
 * optional display config with fonts, button and toggle styles and colors, plus optional extra
 * button groups. Equals and hashCode are overridden because arrays otherwise compare by reference,
 * so the extra groups are compared element by element, each through SettingsViewGroup's own
 * equality.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewConfiguration(
    @SerializedName("display_config") val displayConfig: DisplayConfig?,
    @SerializedName("extra_groups") val extraGroups: Array<SettingsViewGroup>?,
) {
    // Equality and hash only consider the extra groups, compared by content
    @Suppress("EqualsWithHashCodeExist")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null class here, which never matches, so null returns false.
        if (other?.javaClass != javaClass) return false

        other as SettingsViewConfiguration

        // Two null arrays count as equal, while a null and a non-null array do not.
        if (!extraGroups.contentEquals(other.extraGroups)) return false

        return true
    }
    @Suppress("HashCodeInsteadOfEquals")
    override fun hashCode(): Int = extraGroups?.contentHashCode() ?: 0


    data class DisplayConfig(
            @SerializedName("groups_title_font") val groupsTitleFont: FontConfig,
            @SerializedName("buttons") val buttons: Map<String, ButtonDisplayConfig>,
            @SerializedName("toggles") val toggles: Map<String, ToggleDisplayConfig>,
            @SerializedName("colors") val colors: Colors
    )

    data class ToggleDisplayConfig(
            @SerializedName("font") val font: FontConfig,
            @SerializedName("selection_color") val selectionColor: ColorGroup
    )

    data class Colors(
            @SerializedName("background") val background: ColorGroup,
            @SerializedName("groups_background") val groupsBackground: ColorGroup,
            @SerializedName("groups_border") val groupsBorder: ColorGroup,
            @SerializedName("groups_title") val groupsTitle: ColorGroup,
            @SerializedName("help_text") val helpText: ColorGroup
    )
}
