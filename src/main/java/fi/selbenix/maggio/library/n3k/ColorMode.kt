package fi.selbenix.maggio.library.n3k

/**
 * Which of a colour's variants is shown.
 */
enum class ColorMode {
    LIGHT,
    DARK,
}
