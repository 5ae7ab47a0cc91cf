/*
 * Builds the children of one foreach item. Each child of the foreach node's content is styled
 * through the calculator under the given namespace, and the results are gathered into a vertical
 * container. The list style and column span passed in by the caller are kept on that container.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

internal class SizeCalculatorElementStyling(
    private val node: ForEachNode,
    private val columnSpan: Int,
    private val itemListLayoutStyle: NewsListCellLayoutStyle?,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val availableWidth: Double,
    private val layoutModifiers: StylingLayoutModifiers,
) : (SplitNamespace) -> DisplayItem.Styling {
    /**
     * Children are styled in content order with width null, so each child sizes itself against
     * availableWidth; an empty content list yields a container with no children.
     */
    public override fun invoke(ns: SplitNamespace): DisplayItem.Styling {
        var elements = ArrayList<DisplayItem>()
        for (childNode in node.content.content) {
            elements.addAll(
                calculator.displayItem(
                    node = childNode,
                    info = itemInfo,
                    width = null,
                    availableWidth = availableWidth,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = ns,
                ),
            )
        }
        // The container has no id, no bindings, a clear background and zero padding.
        return DisplayItem.Styling(
            id = null,
            backgroundColor = DisplayColorVariants.clear,
            bindings = emptyList(),
            childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
            width = null,
            columnSpan = columnSpan,
            listLayoutStyle = itemListLayoutStyle,
            padding = EdgeInsets.zero,
            children = elements,
        )
    }
}
