/*
 * Builds the book library UI configuration from the app config's detail-view settings, passing
 * through the blurred-background flag and a default cover size. Any absent layer of the config
 * leaves the matching value null.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryUiConfiguration;
import fi.selbenix.common.IntSize;
import fi.selbenix.maggio.library.io.model.AppConfig;

import org.jetbrains.annotations.NotNull;

public final class BooksUtilsKt {

	@NotNull
	public static final BookLibraryUiConfiguration getBooksUiConfiguration(@NotNull AppConfig config) {
		BooksConfig booksConfig;
		BooksConfig.DetailView detailView;
		Boolean showBlurredBackground;
		Number defaultCoverWidth;
		Number defaultCoverHeight;
		IntSize defaultCoverSize;

		booksConfig = config.booksConfig;
		if (booksConfig != null) {
			detailView = booksConfig.getDetailView();
		} else {
			detailView = null;
		}

		if (detailView != null) {
			showBlurredBackground = detailView.getShowBlurredBackground();
		} else {
			showBlurredBackground = null;
		}

		if (detailView != null) {
			defaultCoverWidth = detailView.getDefaultCoverWidth();
		} else {
			defaultCoverWidth = null;
		}

		if (detailView != null) {
			defaultCoverHeight = detailView.getDefaultCoverHeight();
		} else {
			defaultCoverHeight = null;
		}

		// A default cover size is only used when both dimensions are positive.
		if (defaultCoverWidth != null && defaultCoverHeight != null) {
			// Number.intValue truncates, so a width of 0.5 becomes 0 and the size is dropped by
			// the positivity check; width 120 and height 180 give IntSize(120, 180).
			int height = defaultCoverHeight.intValue();
			int width = defaultCoverWidth.intValue();
			if (width > 0 && height > 0) {
				defaultCoverSize = new IntSize(width, height);
			} else {
				defaultCoverSize = null;
			}
		} else {
			defaultCoverSize = null;
		}

		// Only the blurred-background flag and the cover size come from config; the remaining
		// arguments are fixed values.
		return new BookLibraryUiConfiguration( null,null, showBlurredBackground, defaultCoverSize, 3, null);
	}
}
