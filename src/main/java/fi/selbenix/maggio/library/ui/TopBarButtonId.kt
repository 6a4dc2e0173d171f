package fi.selbenix.maggio.library.ui

/** Identifies a top bar button; [name] also names its icon asset and its screen. */
sealed class TopBarButtonId(open val name: String) {
    object Search : TopBarButtonId("search")
    object Settings : TopBarButtonId("settings")
    object Notifications : TopBarButtonId("notifications")
    object Downloads : TopBarButtonId("downloads")
    object Share : TopBarButtonId("share")
    object Bookmark : TopBarButtonId("bookmark")

    /** A button of the config's "identified_buttons"; buttons of the same name are the same. */
    data class Custom(override val name: String) : TopBarButtonId(name)

    /** A toggle button is drawn in its on or off state; only the bookmark button toggles. */
    fun isToggleButton(): Boolean = this == Bookmark
}
