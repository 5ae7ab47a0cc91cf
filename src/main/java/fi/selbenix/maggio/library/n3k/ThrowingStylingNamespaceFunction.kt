/*
 * Puts the available layout size into a namespace map for styling evaluation.
 */
package fi.selbenix.maggio.library.n3k

class ThrowingStylingNamespaceFunction(
    private val availableHeight: Double?,
    private val availableWidth: Double,
) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any>) {
        // A null height adds no key.
        availableHeight?.let { ns["availableHeight"] = it }
        ns["availableWidth"] = availableWidth
    }
}
