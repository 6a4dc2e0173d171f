package fi.selbenix.maggio.library.ui.config

/** The app config's "navigation_mode": how the library's sections are navigated. */
enum class NavigationMode {
    AUTO,
    TABBED,
    MENU,
    WITH_BUTTONS,
}
