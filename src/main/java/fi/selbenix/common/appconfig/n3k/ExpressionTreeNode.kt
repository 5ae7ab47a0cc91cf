/*
 * Expression tree whose leaves each wrap an atom and whose Operation joins exactly two subtrees;
 * the getAs casts yield null for the other variant.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()
    data class Operation(val op: ExpressionOperator, val p1: ExpressionTreeNode, val p2: ExpressionTreeNode) : ExpressionTreeNode()

    fun getAsAtom(): Atom? = this as? Atom
    fun getAsOperation(): Operation? = this as? Operation
}
