/*
 * Immutable holder for the tab bar's colour settings. Each property is one ColorGroup, separated
 * by role: background, tint, selected and unselected items, and the selection view.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class TabBarColorConfiguration(
    val tabBarBackgroundColor: ColorGroup,
    val tabBarTintColor: ColorGroup,
    val tabBarSelectionViewColor: ColorGroup,
    val tabBarSelectedItemTitleColor: ColorGroup,
    val tabBarSelectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTitleColor: ColorGroup,
    val tabBarSelectionViewBackgroundColor: ColorGroup
)
