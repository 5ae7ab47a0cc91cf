/*
 * Turns layout-specification binding expressions into named values and makes them visible to later
 * evaluation. The factories evaluate binding maps in list order, and each result is added to the
 * context before the next expression is evaluated. The try variants log any exception and fall
 * back to bindings with no names. run places those values as constants over a caller's namespace,
 * runs a function on a fresh split namespace above them, then copies the function's local writes
 * back into the caller's namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalBindings
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class Bindings(private val context: BindingsEvaluationContext) {
    val values: Map<String, Any?>
        get() = context.splitNamespace.allLocalValues

    /**
     * Inside function, a binding value wins over the same name in namespace, because
     * BindingsNamespace checks its constants before its base. The copy-back runs only after
     * function returns, so if function throws, namespace receives nothing from putAll.
     */
    fun <T> run(namespace: SplitNamespace, function: (SplitNamespace) -> T): T {
        val bindingsNamespace = BindingsNamespace(
            namespace,
            MapNamespace(values)
        )
        val innerNamespace = SplitNamespace(bindingsNamespace, emptyMap())
        val result = function(innerNamespace)
        namespace.putAll(innerNamespace.allLocalValues)
        return result
    }

    companion object {
        fun tryWithSpec(
            spec: LayoutSpecification,
            log: StylingLog,
            evaluationContext: EvaluationContext,
        ): Bindings {
            return tryWithConditionalBindings(spec.bindings, log, evaluationContext)
        }

        fun tryWithConditionalBindings(
            conditionalBindings: List<ConditionalBindings>,
            log: StylingLog,
            evaluationContext: EvaluationContext,
        ): Bindings {
            return try {
                makeWithConditionalBindings(conditionalBindings, evaluationContext)
            } catch (e: Exception) {
                log.warn("Failed to add conditional bindings", e)
                // makeWithOnlyNames places the empty map on EmptyNamespace, so this fallback
                // exposes no values and none of the names in evaluationContext's namespace.
                val ctx = BindingsEvaluationContext.makeWithOnlyNames(
                    evaluationContext,
                    emptyMap(),
                )
                Bindings(ctx)
            }
        }

        fun tryWithSpecBindings(
            specBindings: List<Map<String, ExpressionTreeNode>>,
            log: StylingLog,
            evaluationContext: EvaluationContext,
        ): Bindings {
            return try {
                makeWithSpecBidings(specBindings, evaluationContext)
            } catch (e: Exception) {
                log.warn("Failed to add spec bindings", e)
                val ctx = BindingsEvaluationContext.makeWithOnlyNames(
                    evaluationContext,
                    emptyMap(),
                )
                Bindings(ctx)
            }
        }

        fun makeWithConditionalBindings(
            conditionalBindings: List<ConditionalBindings>,
            evaluationContext: EvaluationContext,
        ): Bindings {
            // Only groups whose conditional evaluates true contribute, and their maps keep list
            // order, so a later group can read or overwrite names from an earlier one.
            val filtered = conditionalBindings.filter { evaluateConditional(it.conditional, evaluationContext) }
            val specBindings = filtered.flatMap { it.content }
            return makeWithSpecBidings(specBindings, evaluationContext)
        }

        fun makeWithSpecBidings(
            specBindings: List<Map<String, ExpressionTreeNode>>,
            evaluationContext: EvaluationContext,
        ): Bindings {
            val variables = mutableMapOf<String, Any?>()
            var currCtx = BindingsEvaluationContext.makeWithOverlayNames(
                evaluationContext,
                variables,
            )
            // Each name is stored and the context rebuilt before the next expression runs, so
            // later expressions can read earlier results: with maps [{a: 1}, {b: a + 1}], b is
            // evaluated with a already bound to 1. A repeated name keeps its last value, and a
            // failing expression throws out of this function.
            for (map in specBindings) {
                for ((name, exp) in map) {
                    val res = evaluate(exp, currCtx)
                    variables[name] = res
                    currCtx = BindingsEvaluationContext.makeWithOverlayNames(
                        evaluationContext,
                        variables,
                    )
                }
            }
            return Bindings(currCtx)
        }

        /**
         * Wraps ready-made values without evaluating anything, layered over the context's
         * namespace.
         */
        fun makeWithNames(names: Map<String, Any?>, evaluationContext: EvaluationContext): Bindings {
            return Bindings(
                BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, names),
            )
        }
    }
}
