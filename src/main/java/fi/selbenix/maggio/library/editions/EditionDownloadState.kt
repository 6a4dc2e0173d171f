package fi.selbenix.maggio.library.editions

/**
 * Where one edition download stands (see [EditionsDownloadCoordinator]). COMPLETED, CANCELLED and
 * FAILED are the last states an observer sees before the download leaves the active downloads.
 */
enum class EditionDownloadState {
    DOWNLOADING,
    PREPARING_FOR_PRESENTATION,
    COMPLETED,
    CANCELLED,
    FAILED,
}
