/*
 * Models the steps that follow a reference name as a linked chain. Each step is a member name, an
 * index expression or a call with argument expressions. Each step points to the next one, and null
 * ends the chain.
 */
package fi.selbenix.common.appconfig.n3k

import java.util.ArrayList

sealed class ExpressionTreeReferenceSpecifier {
    /**
     * The when is exhaustive over the sealed variants, so any new subclass must also be added
     * here.
     */
    val isOptional: Boolean
        get() = when (this) {
            is Name -> optional
            is Index -> optional
            is Call -> optional
        }

    data class Name(val name: String, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
    data class Index(val value: ExpressionTreeNode, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
    data class Call(val parameters: ArrayList<ExpressionTreeNode>, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()

    fun getAsName(): Name? = this as? Name
    fun getAsIndex(): Index? = this as? Index
    fun getAsCall(): Call? = this as? Call
}
