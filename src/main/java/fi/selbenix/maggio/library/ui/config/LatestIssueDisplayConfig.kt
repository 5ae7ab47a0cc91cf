/*
 * Styles the latest-issue section with a title font and the display config for its default button.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.appconfig.FontConfig

data class LatestIssueDisplayConfig(
    @SerializedName("title") val title: FontConfig,
    @SerializedName("default_button") val defaultButton: ButtonDisplayConfig
)
