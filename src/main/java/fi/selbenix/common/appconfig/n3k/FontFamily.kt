/*
 * Named font family with the list of font sources that make it up.
 */
package fi.selbenix.common.appconfig.n3k

data class FontFamily(
    val familyName: String,
    val sources: List<FontSource>,
)
