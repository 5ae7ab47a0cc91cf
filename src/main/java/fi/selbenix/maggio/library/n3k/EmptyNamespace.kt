/*
 * A namespace that resolves every name to null, for evaluation with no bound values.
 */
package fi.selbenix.maggio.library.n3k

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}
