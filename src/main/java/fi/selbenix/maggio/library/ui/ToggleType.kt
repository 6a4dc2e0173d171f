package fi.selbenix.maggio.library.ui

/**
 * What a settings toggle chooses.
 */
enum class ToggleType {
    /** Where downloaded content is stored: internal storage or the memory card. */
    STORAGE_SELECTION,
}
