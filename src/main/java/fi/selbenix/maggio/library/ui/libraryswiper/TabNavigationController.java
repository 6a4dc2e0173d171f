/*
 * Wires the library's tab bar to a ViewPager, using the SlidingTabLayout when one is given and
 * otherwise the MenuTabNavigator. The constructor places the app logo right away. setup then
 * builds a TabNavigatorTheme from the UiConfiguration and hands the theme, titles, pager, page
 * listener and a tap-to-scroll-to-top listener to the chosen navigator. All fields are final, so
 * the navigator chosen never changes for an instance. When both navigators are null, no navigator
 * calls are made.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.TopBarConfiguratorKt;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;
import fi.selbenix.maggio.library.ui.tabs.TabNavigator;
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme;
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider;
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TabNavigationController {
    public static final int $stable = 8;

    /**
     * Passed to adjustAppLogo and used by the tap-to-scroll-to-top listener; when null, tapping
     * the tab bar scrolls nothing.
     */
    @Nullable
    private final LibraryPageScroller libraryPageScroller;

    @Nullable
    private final SlidingTabLayout slidingTabLayout;

    @Nullable
    private final MenuTabNavigator menuTabNavigator;

    @NotNull
    private final Context context;

    @Nullable
    private final ImageView appLogoView;

    @NotNull
    private final AppLogoProvider appLogoProvider;

    @NotNull
    private final AppLogoPosition appLogoPosition;

    /**
     * Any value other than WITH_BUTTONS, including null, selects the configured paddings in
     * getNavigatorTheme.
     */
    @Nullable
    private final NavigationMode navigationMode;

    public TabNavigationController(@NotNull Context context, @Nullable SlidingTabLayout slidingTabLayout, @Nullable MenuTabNavigator menuTabNavigator,
                                   @Nullable ImageView appLogoView, @Nullable LibraryPageScroller libraryPageScroller,
                                   @NotNull AppLogoPosition appLogoPosition, @NotNull AppLogoProvider appLogoProvider, @Nullable NavigationMode navigationMode) {

        this.context = context;
        this.slidingTabLayout = slidingTabLayout;
        this.menuTabNavigator = menuTabNavigator;
        this.appLogoView = appLogoView;
        this.libraryPageScroller = libraryPageScroller;
        this.appLogoPosition = appLogoPosition;
        this.appLogoProvider = appLogoProvider;
        this.navigationMode = navigationMode;
        configureUI();

    }

    /**
     * With a sliding tab bar, the logo is placed by adjustAppLogo in appLogoView. Otherwise the
     * menu navigator gets the provider's drawable, and nothing is set if either the drawable or
     * the menu navigator is null.
     */
    private void configureUI() {
        if (slidingTabLayout != null) {
            TopBarConfiguratorKt.adjustAppLogo(context, appLogoView, appLogoProvider, navigationMode, appLogoPosition, libraryPageScroller);
        } else {
            Drawable dw = appLogoProvider.getAppLogoDrawableForMenuTabNavigator();
            if (dw != null && menuTabNavigator != null) {
                menuTabNavigator.setAppLogo(dw, false);
            }
        }
    }

    /**
     * SlidingTabLayout takes precedence; the result is null only when both navigators are null.
     */
    @Nullable
    private TabNavigator getNavigator() {
        TabNavigator currentNavigator;
        if (slidingTabLayout != null) {
            currentNavigator = slidingTabLayout;
        } else {
            currentNavigator = menuTabNavigator;
        }
        return currentNavigator;
    }

    /**
     * WITH_BUTTONS mode uses a fixed 14 for both top and bottom padding. Other modes take both
     * paddings from the app UI configuration, and the bottom padding drops to 0 when the back
     * button is hidden. Colours are resolved for the context's current theme at the time of this
     * call.
     */
    @NotNull
    private TabNavigatorTheme getNavigatorTheme(@NotNull UiConfiguration uiConfiguration, boolean isBackButtonHidden) {
        ColorConfiguration colorConfiguration = uiConfiguration.getColorsConfiguration();

        if (navigationMode == NavigationMode.WITH_BUTTONS) {
            return new TabNavigatorTheme(
                colorConfiguration.getColorTabBarBackground().colorForCurrentTheme(context),
                    colorConfiguration.getColorTabBarIndicator().colorForCurrentTheme(context),
                    uiConfiguration.getTabBarSelectedIndicatorHeight(),
                    uiConfiguration.getColorsConfiguration().getSelectionViewBackgroundColor().colorForCurrentTheme(context),
                    uiConfiguration.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(),
                    uiConfiguration.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(),
                    14,
                    14
            );
        } else {
            return new TabNavigatorTheme(
                colorConfiguration.getColorTabBarBackground().colorForCurrentTheme(context),
                    colorConfiguration.getColorTabBarIndicator().colorForCurrentTheme(context),
                    uiConfiguration.getTabBarSelectedIndicatorHeight(),
                    uiConfiguration.getColorsConfiguration().getSelectionViewBackgroundColor().colorForCurrentTheme(context),
                    uiConfiguration.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(),
                    uiConfiguration.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(),
                    uiConfiguration.getAppUiConfiguration().getTabBarViewTopPaddingDP(),
                    isBackButtonHidden ? 0 : uiConfiguration.getAppUiConfiguration().getTabBarViewBottomPaddingDP()
            );
        }
    }

    /**
     * Only the sliding tab bar is shown or hidden, and GONE also removes its layout space; a menu
     * navigator is left as it is.
     */
    public final void setTabBarVisible(boolean tabBarVisible) {
        if (slidingTabLayout != null) {
            slidingTabLayout.setVisibility(tabBarVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike setup, this passes only the pager to the navigator, with no theme, titles or
     * listeners.
     */
    public final void setViewPager(@NotNull ViewPager viewPager) {
        TabNavigator navigator = getNavigator();
        if (navigator != null) {
            navigator.setViewPager(viewPager);
        }
    }

    public final void setup(@NotNull TabTitleProvider tabTitleProvider,
                            @NotNull ViewPager viewPager,
                            @NotNull ViewPager.OnPageChangeListener pageChangeListener,
                            @NotNull UiConfiguration uiConfiguration,
                            boolean isBackButtonHidden) {
        // The steps run in this order: theme, title provider, pager, page listener, tap listener.
        // Each getNavigator call returns the same navigator because the fields it reads are final.
        TabNavigatorTheme theme = getNavigatorTheme(uiConfiguration, isBackButtonHidden);
        TabNavigator tabNavigator = getNavigator();
        if (tabNavigator != null) {
            tabNavigator.setTheme(theme);
        }

        TabNavigator navigator = getNavigator();
        if (navigator != null) {
            navigator.setTabTitleProvider(tabTitleProvider);
        }

        TabNavigator navigator1 = getNavigator();
        if (navigator1 != null) {
            navigator1.setViewPager(viewPager);
        }

        TabNavigator navigator2 = getNavigator();
        if (navigator2 != null) {
            navigator2.setOnPageChangeListener(pageChangeListener);
        }

        TabNavigator navigator3 = getNavigator();
        if (navigator3 != null) {
            navigator3.setTapToScrollToTopListener(new TapToScrollToTopListener() {
                @Override
                public void onTapToScrollToTop() {
                    // The scroller field is read when the tap happens, and a null scroller makes
                    // the tap do nothing.
                    LibraryPageScroller pageScroller = libraryPageScroller;
                    if (pageScroller != null) {
                        pageScroller.scrollCurrentPageToTop();
                    }
                }
            });
        }
    }
}
