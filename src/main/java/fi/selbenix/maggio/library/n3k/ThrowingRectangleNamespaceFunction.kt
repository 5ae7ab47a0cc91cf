/*
 * Exposes a fixed available width by writing it into a namespace map.
 */
package fi.selbenix.maggio.library.n3k

class ThrowingRectangleNamespaceFunction(
    private val availableWidth: Double,
) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any>) {
        ns["availableWidth"] = availableWidth
    }
}
