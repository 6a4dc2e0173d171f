/*
 * Holds the bottom tab bar's indicator height and paddings in dp, plus title styles for selected
 * and unselected items.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class AppUiConfiguration(
    val tabBarSelectedIndicatorHeightDP: Int,
    val tabBarViewTopPaddingDP: Int,
    val tabBarViewBottomPaddingDP: Int,
    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle,
)
