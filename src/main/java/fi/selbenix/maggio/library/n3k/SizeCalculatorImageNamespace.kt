/*
 * Writes the available sizes into a namespace map; availableHeight is set only when known.
 */
package fi.selbenix.maggio.library.n3k

internal class SizeCalculatorImageNamespace(
    private val availableHeight: Double?,
    private val availableWidth: Double,
) : (MutableMap<String, Any>) -> Unit {
    public override fun invoke(ns: MutableMap<String, Any>) {
        availableHeight?.let { ns["availableHeight"] = it }
        ns["availableWidth"] = availableWidth
    }
}
