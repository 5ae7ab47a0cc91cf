package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A callable that gets its argument expressions unevaluated, with the caller's context, and decides
 * itself what to evaluate.
 */
interface Macro {
    /**
     * Unlike AnyFunc, a macro may skip or repeat evaluating an argument, as conditionals need.
     */
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}
