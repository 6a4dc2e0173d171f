package fi.selbenix.maggio.library.ui.config

/** How a title's letters are shown: as given, or in upper case. */
enum class CaseMode {
    PASS_THROUGH,
    UPPER,
}
