package fi.selbenix.maggio.library.model

/** The title and tab bar group of a bookmarks, downloads or settings tab; null for the defaults. */
data class SpecialTabConfig(
    val title: String?,
    val pinning: Int? = null,
)
