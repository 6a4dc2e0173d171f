package fi.selbenix.editions

/**
 * Why a cover could not be delivered.
 */
enum class CoverError {
    INVALID_BOUNDING_BOX,
    NO_CACHED_COVER,
    CANCELED,
}
