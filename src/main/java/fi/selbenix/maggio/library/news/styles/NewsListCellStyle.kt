/*
 * Holds the colors, first-row top padding, text styles and optional no-access asset for a news
 * list cell, and derives from the padding whether the first row gets a custom top padding.
 */
package fi.selbenix.maggio.library.news.styles

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

public class NewsListCellStyle(
    public val visualBackgroundColor: Int,
    public val firstRowPaddingTop: Int,
    public val sectionDividerBackgroundColor: Int,
    public val featureBackgroundColor: Int,
    public val feedTitleStyle: TextViewStyle,
    public val titleStyle: TextViewStyle,
    public val dateStyle: TextViewStyle,
    public val summaryStyle: TextViewStyle,
    public val kickerStyle: TextViewStyle,
    public val statusLabelStyle: TextViewStyle,
    public val statusLabelOverlayStyle: TextViewStyle,
    public val listGroupTitleStyle: TextViewStyle,
    public val listItemDateStyle: TextViewStyle,
    public val listItemTitleStyle: TextViewStyle,
    public val sectionDividerTitleStyle: TextViewStyle,
    public val bylineStyle: TextViewStyle,
    public val noAccessItemAsset: String?
) {
    /**
     * Int.MIN_VALUE is the only value that leaves this false; any other value, including 0 or -1,
     * makes it true.
     */
    public val needsToUseCustomTopPaddingOnFirstRow: Boolean = (firstRowPaddingTop != Int.MIN_VALUE)
}
