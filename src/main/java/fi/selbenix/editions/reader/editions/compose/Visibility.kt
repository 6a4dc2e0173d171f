package fi.selbenix.editions.reader.editions.compose

/**
 * Whether a page's overlay sits inside the reader's viewport: not yet shown, fully visible, or
 * gone out of view after having been visible.
 */
internal enum class Visibility {
    NotShown,
    Visible,
    Invisible,
}
