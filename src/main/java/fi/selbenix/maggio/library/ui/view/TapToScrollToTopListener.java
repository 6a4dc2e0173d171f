package fi.selbenix.maggio.library.ui.view;

/**
 * Told when the user taps the current tab's title, to scroll the current page to its top.
 */
public interface TapToScrollToTopListener {
    void onTapToScrollToTop();
}
