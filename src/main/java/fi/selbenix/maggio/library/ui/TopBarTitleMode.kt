/*
 * Closed set of top-bar title modes, so a when over them can be exhaustive without an else branch.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

sealed interface TopBarTitleMode {
    data object Back : TopBarTitleMode
    data object Hidden : TopBarTitleMode
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode
    data class Title(val title: String) : TopBarTitleMode
}
