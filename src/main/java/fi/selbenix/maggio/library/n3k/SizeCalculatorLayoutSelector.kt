package fi.selbenix.maggio.library.n3k

/**
 * Layout selector that applies the overlay namespace to the underlying evaluation context.
 */
internal class SizeCalculatorLayoutSelector(
    private val context: DefaultContext,
) : (EvaluationNamespace) -> EvaluationContext {
    /**
     * Each call wraps the same base context, so namespaces from separate calls never stack on one
     * another.
     */
    public override fun invoke(namespace: EvaluationNamespace): EvaluationContext = context
        .withOverlayNamespace(namespace)
}
