/*
 * A namespace that also accepts assignments by key and can be copied.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(key: String, value: Any?)
    fun copy(): EvaluationNamespaceWritable
}
