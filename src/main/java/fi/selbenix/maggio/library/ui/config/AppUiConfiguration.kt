/*
 * A data holder for tab bar sizes in dp and the title styles for the selected and unselected tab.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class AppUiConfiguration(
    val tabBarSelectedIndicatorHeightDP: Int,

    val tabBarViewTopPaddingDP: Int,
    val tabBarViewBottomPaddingDP: Int,

    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle
)
