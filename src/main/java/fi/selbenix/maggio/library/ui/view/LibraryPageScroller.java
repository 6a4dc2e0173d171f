/*
 * Scrolls the page the ViewPager currently shows back to its top. It asks the LibraryPageAdapter
 * for the fragment at the pager's current index and calls resetScroll on it.
 */
package fi.selbenix.maggio.library.ui.view;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.jetbrains.annotations.NotNull;

import fi.selbenix.maggio.library.ui.LibraryPageAdapter;
import fi.selbenix.maggio.library.ui.ScrollableFragment;

@SuppressWarnings("WeakerAccess")
public final class LibraryPageScroller {
    public static final int $stable = 8;
    private final ViewPager viewPager;
    private final LibraryPageAdapter libraryPageAdapter;

    public LibraryPageScroller(@NotNull ViewPager viewPager, @NotNull LibraryPageAdapter libraryPageAdapter) {
        this.viewPager = viewPager;
        this.libraryPageAdapter = libraryPageAdapter;
    }

    public final void scrollCurrentPageToTop() {
        final Fragment currentFragment = this.libraryPageAdapter.getFragmentAt(this.viewPager.getCurrentItem());
        // A missing fragment, or one that is not a ScrollableFragment, is left alone and the call
        // does nothing.
        if (currentFragment != null && ScrollableFragment.class.isInstance(currentFragment)) {
            ((ScrollableFragment) currentFragment).resetScroll();
        }
    }
}
