/*
 * Wraps each kind of layout node in a sealed hierarchy, so a when over LayoutNode can cover every
 * case exhaustively; each subclass except Spacer holds exactly one node object.
 */
package fi.selbenix.common.appconfig.n3k

sealed class LayoutNode {
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    object Spacer : LayoutNode()
}
