package fi.selbenix.common.appconfig.n3k

/**
 * Body of a template. Contains either a text styling template or an attribute expression
 */
sealed class TemplateBody {
    /** the expression of a node.
     * @property expr the root of the expression tree
     */
    public data class Expression(public val expr: ExpressionTreeNode): TemplateBody()
    /** the text styling template of a node.
     * @property textStyleTemplate the text styling template
     */
    public data class TextStyle(public val textStyleTemplate: TextStyleTemplate): TemplateBody()

    /**
     * the content as an expression. `null` if the content is not an expression.
     */
    public val asExpression: Expression?
        get() = this as? Expression

    /**
     * The content as a text styling template. `null` if the content is not a text styling template.
     */
    public val asTextStyle: TextStyle?
        get() = this as? TextStyle
}
