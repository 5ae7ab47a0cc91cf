package fi.selbenix.common.appconfig.n3k

/**
 * A node displaying text. The text comes from a single source expression, a join or
 * a concatenation of text nodes.
 *
 * @property format optional format string of the text to show.
 * @property textStyle expression evaluating to the text style.
 * @property link Optional link expression.
 */
public data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val content: TextNodeContent,
    val firstBaseline: ExpressionTreeNode?,
    val format: String?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val link: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val tapTarget: ExpressionTreeNode?,
    val textStyle: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    /**
     * At most one of these three is non-null, the one matching the content variant; the other two
     * stay null.
     */
    val concatenate = (content as? TextNodeContent.Concatenate)?.concatenate
    val join = (content as? TextNodeContent.Join)?.join
    val source = (content as? TextNodeContent.Source)?.source


    /**
     * One alternative placement for the node, chosen when its condition holds; any position left
     * null is not set by this entry.
     */
    public data class ConditionalPositionNode(
        /** the condition for choosing the position. */
        public val condition: ExpressionTreeNode,
        /** vertical position of the first baseline */
        public val firstBaseline: ExpressionTreeNode?,
        /** vertical position of the center */
        public val midY: ExpressionTreeNode?,
        /** horizontal position */
        public val x: ExpressionTreeNode?,
        /** vertical position */
        public val y: ExpressionTreeNode?
    )
}
