/*
 * Wraps an ordered list of layout nodes as a container's content.
 */
package fi.selbenix.common.appconfig.n3k

data class ContainerContentNode(val content: List<LayoutNode>)
