/*
 * Resolves names from local values first, falling back to constants when the local lookup gives
 * null.
 */
package fi.selbenix.maggio.library.n3k

internal class ReadOnlySplitNamespace(val constants: EvaluationNamespace, val localValues: EvaluationNamespace) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return localValues.get(name) ?: constants.get(name)
    }
}
