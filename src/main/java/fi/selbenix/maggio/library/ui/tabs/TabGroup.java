package fi.selbenix.maggio.library.ui.tabs;

/**
 * Where a tab sits in the tab bar: pinned to the left, in the scrolling centre part, or pinned to
 * the right.
 */
public enum TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT
}
