package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A macro backed by an arbitrary, unevaluated expression. When run, the macro evaluates all
 * of the argument expressions and binds them in an [MapNamespace] to parameters supplied
 * at instantiation (see [templateParams]).
 *
 * The macro itself is then evaluated in a new [EvaluationContext] that is identical to the
 * one passed to [run], except that its namespace is layered on top with the [MapNamespace].
 */
internal data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>
) : Macro {
    /**
     * Arguments are evaluated eagerly in the caller's context, not the overlaid one, so a
     * parameter name never shadows lookups inside its own argument.
     */
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        // zip truncates to the shorter list: extra args are dropped and missing ones leave their
        // parameters unbound, so lookups fall through to the underlying namespace.
        val evaluationContext = context.withOverlayNamespace(
            names = MapNamespace(
                values = mapOf(*templateParams.zip(args.map { evaluate(it, context) }).toTypedArray())
            )
        )

        return evaluate(expression, evaluationContext)
    }
}
