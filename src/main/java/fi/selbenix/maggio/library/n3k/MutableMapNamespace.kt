/*
 * Writable namespace over a mutable map, where set at first writes into the very map passed to the
 * constructor.
 */
package fi.selbenix.maggio.library.n3k

class MutableMapNamespace
    (values: MutableMap<String, Any?>) : EvaluationNamespaceWritable {

    constructor() : this(LinkedHashMap<String, Any?>())

    var values = values
        private set

    // Swaps in a merged copy with other's entries winning, so later sets stop reaching the
    // original map.
    fun overrideWith(other: MapNamespace) {
        values = values.toMutableMap().apply {
            putAll(other.values)
        }
    }

    override fun copy(): MutableMapNamespace {
        val copy = values.copyMutableMap()
        return MutableMapNamespace(copy)
    }
    override fun get(name: String): Any? {
        return values[name]
    }

    override fun set(name: String, value: Any?) {
        values[name] = value
    }
}
