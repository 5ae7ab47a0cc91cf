/*
 * Reads check the local map before the constants, while writes only ever go to the local map, so
 * this class never changes the constants.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Separates static constants from dynamic local values
 * so that local values take precedence over the constants.
 */
class SplitNamespace(
    val constants: EvaluationNamespace,
    localValues: Map<String, Any?> = mapOf(),
) : EvaluationNamespaceWritable {

    private val localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    val allLocalValues: MutableMap<String, Any?>
        get() = localValues

    /**
     * A writable constants namespace is copied as well; a read-only one is shared by both copies.
     */
    override fun copy(): SplitNamespace =
        SplitNamespace(
            constants = (constants as? EvaluationNamespaceWritable)?.copy() ?: constants,
            localValues = localValues.copyMutableMap(),
        )

    /**
     * A local entry set to null falls through to the constant with the same name, so null cannot
     * hide a constant.
     */
    override fun get(name: String): Any? = localValues[name] ?: constants[name]

    fun putAll(map: Map<String, Any?>) {
        this.localValues.putAll(map)
    }

    override fun set(name: String, value: Any?) {
        this.localValues[name] = value
    }
}
