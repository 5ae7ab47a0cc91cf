/*
 * Read-only namespace backed by a name-to-value map, where a missing name reads as null.
 */
package fi.selbenix.maggio.library.n3k

class MapNamespace
    (values: Map<String, Any?>) : EvaluationNamespace {

    constructor() : this(emptyMap())

    var values = values
        private set

    // Builds a new map, so the map passed in is untouched, and on duplicate keys other's values
    // win.
    fun overrideWith(other: MapNamespace) {
        values = values.toMutableMap().apply {
            putAll(other.values)
        }
    }

    override fun get(name: String): Any? {
        return values[name]
    }
}
