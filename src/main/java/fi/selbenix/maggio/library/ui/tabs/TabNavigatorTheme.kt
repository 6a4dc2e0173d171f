/*
 * Immutable value holder bundling the colours, indicator thickness, selected and unselected title
 * text styles and tab bar vertical padding for a tab navigator.
 */
package fi.selbenix.maggio.library.ui.tabs

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class TabNavigatorTheme(
    val backgroundColor: Int,
    val selectedIndicatorColor: Int,
    val selectedIndicatorThickness: Float,
    val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle,
    val unselectedItemTitleStyle: TextViewStyle,
    val tabBarViewTopPadding: Int,
    val tabBarViewBottomPadding: Int
)
