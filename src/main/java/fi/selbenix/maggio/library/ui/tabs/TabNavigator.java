package fi.selbenix.maggio.library.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

/**
 * A view that lets the user move between the pages of a ViewPager: the sliding tab strip or the
 * side menu.
 */
public interface TabNavigator {
    void setTheme(TabNavigatorTheme theme);

    void setViewPager(ViewPager viewPager);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setTabTitleProvider(TabTitleProvider tabTitleProvider);

    void setTapToScrollToTopListener(TapToScrollToTopListener tapToScrollToTopListener);
}
