/*
 * A writable namespace whose lookups try names written through it first, then the constants, then
 * the base; writes go to both base and overrides. Because lookups chain with ?:, a stored null
 * falls through to the next layer. copy duplicates base, and constants too when they are writable,
 * but starts with fresh overrides.
 */
package fi.selbenix.maggio.library.n3k

class BindingsNamespace(
    private var base: EvaluationNamespaceWritable,
    private val constants: EvaluationNamespace,
) : EvaluationNamespaceWritable {
    private var overrides = SplitNamespace(EmptyNamespace)

    override fun copy(): EvaluationNamespaceWritable {
        return BindingsNamespace(base.copy(), (constants as? EvaluationNamespaceWritable)?.copy() ?: constants)
    }

    override fun set(name: String, value: Any?) {
        base.set(name, value)
        overrides.set(name, value)
    }

    override fun get(name: String): Any? {
        return overrides.get(name) ?: constants.get(name) ?: base.get(name)
    }
}
