/*
 * Plain value holding a settings button's title, type and url strings.
 */
package fi.selbenix.maggio.library.io.model

data class SettingsViewButton(
    val title: String,
    val type: String,
    val url: String,
)
