/*
 * Writes the available size into a mutable map: availableWidth is always written, while
 * availableHeight is added only when it is non-null.
 */
package fi.selbenix.maggio.library.n3k

internal class ThrowingTextItemNamespace(
  private val availableHeight: Double?,
  private val availableWidth: Double
) : (MutableMap<String, Any>) -> Unit {
  override fun invoke(ns: MutableMap<String, Any>) {
    availableHeight?.let { ns.put("availableHeight", it) }
    ns.put("availableWidth", availableWidth)
  }
}
