/*
 * Models a text node's content as a sealed choice of a source expression, a concatenation of child
 * nodes, or a join.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextNodeContent {
    data class Source(val source: ExpressionTreeNode): TextNodeContent()
    data class Concatenate(val concatenate: List<TextNode>): TextNodeContent()
    data class Join(val join: TextNodeJoin): TextNodeContent()
}
