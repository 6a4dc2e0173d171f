package fi.selbenix.maggio.library.localnews

/** The page that the local news editor opens at. */
enum class Screen {
    /** The feed selection editor. */
    EDITOR,

    /** The page shown while no feed is selected, which leads to the editor. */
    EMPTY_IDS_LIST,
}
