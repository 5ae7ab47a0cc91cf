/*
 * Holds the colors, indicator thickness, title text styles and tab bar padding that a tab
 * navigator is drawn with; the color fields are packed ARGB ints.
 */
package fi.selbenix.maggio.library.ui.tabs

import androidx.annotation.ColorInt
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class TabNavigatorTheme(
    @ColorInt val backgroundColor: Int,
    @ColorInt val selectedIndicatorColor: Int,
    val selectedIndicatorThickness: Float,
    @ColorInt val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle,
    val unselectedItemTitleStyle: TextViewStyle,
    val tabBarViewTopPadding: Int,
    val tabBarViewBottomPadding: Int,
)
