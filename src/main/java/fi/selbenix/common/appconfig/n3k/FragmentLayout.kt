/*
 * Pairs a name with the styling content tree it labels.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentLayout(
    val name: String,
    val content: StylingContentNode,
)
