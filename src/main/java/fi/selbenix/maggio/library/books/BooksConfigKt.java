/*
 * Maps a tab identifier to a library tab: only the exact, case-sensitive "front_page" gives
 * FEATURED, and anything else gives null.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.Tab;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BooksConfigKt {

	@Nullable
	public static final Tab tabFromIdentifier(@NotNull String identifier) {

		if (identifier.equals("front_page")) {

			return Tab.FEATURED;

		} else {

			return null;

		}

	}
}
