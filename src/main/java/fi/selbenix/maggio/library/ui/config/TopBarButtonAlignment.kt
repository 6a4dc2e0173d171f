package fi.selbenix.maggio.library.ui.config

/** Where the top bar's buttons sit beside the logo; [stringValue] is the config's name for it. */
enum class TopBarButtonAlignment(val stringValue: String) {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom"),
}
