package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * Gives a tab navigator the tabs to show: how many there are, and for each its group, title and
 * title view.
 */
public interface TabTitleProvider {
    int getCount();

    TabGroup getTabGroup(int position);

    String getTitle(int position);

    View getTitleView(int position);
}
