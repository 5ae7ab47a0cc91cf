/*
 * Adapts any function from name to value into a namespace lookup.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCallableWrapper(val callable: (String) -> Any?) : EvaluationNamespace {
    override fun get(name: String): Any? = callable(name)
}
