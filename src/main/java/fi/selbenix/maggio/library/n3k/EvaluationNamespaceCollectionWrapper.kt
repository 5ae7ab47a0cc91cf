/*
 * Exposes a list's element count under "count"; every other name yields null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCollectionWrapper(val collection: List<*>) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "count" -> collection.size
            else -> null
        }
    }
}
