package fi.selbenix.maggio.library.model

/** How an open article is closed: with a close button, or by tapping the section name. */
enum class ArticleCloseMode(val value: String) {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name"),
}
