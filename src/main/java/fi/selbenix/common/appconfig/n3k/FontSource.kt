/*
 * One font file paired with the style and numeric weight it provides.
 */
package fi.selbenix.common.appconfig.n3k

data class FontSource(
    val file: String,
    val style: FontStyle,
    val weight: Int,
)
