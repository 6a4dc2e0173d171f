package fi.selbenix.editions

/**
 * Why an edition could not be opened.
 */
enum class OpenError {
    EDITION_NOT_DOWNLOADED,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_OPENING_ERROR,
}
