package fi.selbenix.maggio.library.ui.config

/** The app config's "applogo_position". */
enum class AppLogoPosition {
    LEFT,
    CENTER,
}
