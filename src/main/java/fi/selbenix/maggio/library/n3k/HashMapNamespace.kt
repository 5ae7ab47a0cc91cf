/*
 * Stores named values in a HashMap for expression lookup; an unknown name returns null.
 */
package fi.selbenix.maggio.library.n3k

class HashMapNamespace(values: HashMap<String, Any?>) : EvaluationNamespace {
    var values: HashMap<String, Any?> = values
        private set
    
    constructor() : this(HashMap<String, Any?>())

    override fun get(name: String): Any? = values[name]

    /**
     * Copies into a new map, so holders of the old map see no change. On shared keys, entries from
     * other win.
     */
    fun overrideWith(other: MapNamespace) {
        val newValues = HashMap(values)
        newValues.putAll(other.values)
        this.values = newValues
    }
}
