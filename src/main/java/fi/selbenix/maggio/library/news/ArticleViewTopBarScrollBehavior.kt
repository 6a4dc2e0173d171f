package fi.selbenix.maggio.library.news

/** Whether an article's top bar stays put or shrinks and hides its controls as the article scrolls. */
enum class ArticleViewTopBarScrollBehavior(val value: String) {
    Default("default"),
    ShrinkAndHideControlsOnScroll("shrink_and_hide_controls_on_scroll");

    companion object {
        /** An empty or unknown value gives [Default]. */
        fun parse(value: String?): ArticleViewTopBarScrollBehavior =
            entries.firstOrNull { it.value == value } ?: Default
    }
}
