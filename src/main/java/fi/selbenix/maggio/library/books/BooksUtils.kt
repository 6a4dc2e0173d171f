/*
 * Builds the book library UI settings from an optional app config, passing null for any value the
 * config lacks.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.io.model.AppConfig

internal object BooksUtils {

    @JvmStatic
    fun uiConfiguration(appConfig: AppConfig?): BookLibraryUiConfiguration {
        val detailViewConfig = appConfig?.booksConfig?.detailView
        val showBackdropBlur = detailViewConfig?.showBlurredBackground
        val detailCoverWidth = detailViewConfig?.defaultCoverWidth
        val detailCoverHeight = detailViewConfig?.defaultCoverHeight
        // A cover size is set only when both dimensions exist and both are positive after
        // conversion to Int; for example, width 200 with height 0 gives null, as does any missing
        // dimension.
        val defaultDetailCoverSize: IntSize? = if (detailCoverWidth == null || detailCoverHeight == null) {
            null
        } else {
            IntSize(detailCoverWidth.toInt(), detailCoverHeight.toInt())
                .takeIf { it.height > 0 && it.width > 0 }
        }
        val uiConfiguration = BookLibraryUiConfiguration(
            showBackdropBlur = showBackdropBlur,
            detailCoverSize = defaultDetailCoverSize,
        )

        return uiConfiguration
    }
}
