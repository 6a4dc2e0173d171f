/*
 * Reports which section-front feed URL is on screen to a SectionFrontVisibilityTracker, as appear
 * and disappear events. Each setter stores its value and calls update, which works out the visible
 * URL from swiper visibility, the selected tab index and the tab configurations.
 * currentlyVisibleUrl holds the last URL reported as appeared, so that the next update can report
 * it as gone.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

final class SectionFrontSelectionReporter {
    private final SectionFrontVisibilityTracker sectionFrontVisibilityTracker;
    private final List<String> tabs;
    /**
     * Last URL passed to sectionFrontDidAppear, or null when nothing is reported visible.
     */
    private String currentlyVisibleUrl;
    private boolean swiperIsVisible;
    private int selectedTab;
    private TabConfiguration[] tabConfigurations;

    public SectionFrontSelectionReporter(@NotNull List<String> tabs,
    @NotNull SectionFrontVisibilityTracker sectionFrontVisibilityTracker) {
        this.tabs = tabs;
        this.sectionFrontVisibilityTracker = sectionFrontVisibilityTracker;
        this.tabConfigurations = new TabConfiguration[0];
    }

    private void disappearCurrentTab() {
        if (currentlyVisibleUrl != null) {
            sectionFrontVisibilityTracker.sectionFrontDidDisappear(currentlyVisibleUrl);
        }
        currentlyVisibleUrl = null;
    }

    public final int getSelectedTab() {
        return selectedTab;
    }

    public final boolean getSwiperIsVisible() {
        return swiperIsVisible;
    }

    @NotNull
    public final TabConfiguration[] getTabConfigurations() {
        return tabConfigurations;
    }

    public final void setSelectedTab(int value) {
        this.selectedTab = value;
        this.update();
    }

    public final void setSwiperIsVisible(boolean value) {
        this.swiperIsVisible = value;
        this.update();
    }

    public final void setTabConfigurations(@NotNull TabConfiguration[] value) {
        this.tabConfigurations = value;
        this.update();
    }

    public final void update() {
        String url = null;
        if (!swiperIsVisible) {
            disappearCurrentTab();
            return;
        }

        // selectedTab indexes only the configurations whose identifier is in tabs, kept in their
        // original order; with configurations A, B, C and tabs holding A and C, selectedTab 1
        // means C.
        List<TabConfiguration> filteredTabs = new ArrayList<>();
        for (TabConfiguration tab : tabConfigurations) {
            if (tabs.contains(tab.getIdentifier())) {
                filteredTabs.add(tab);
            }
        }

        if (filteredTabs.size() > selectedTab) {
            TabConfiguration tab = filteredTabs.get(selectedTab);
            NewsFeedClientConfiguration newsFeedConfig = tab.newsFeedConfig;
            if (newsFeedConfig != null) {
                url = newsFeedConfig.getUrl();
            }
        }

        // The previous URL is reported gone before the new one appears, even when both are the
        // same, so every update while visible gives the tracker a disappear/appear pair.
        disappearCurrentTab();

        // A tab without a news feed config, or a selectedTab past the end of the filtered list,
        // leaves nothing reported as visible.
        if (url == null) {
            return;
        }

        sectionFrontVisibilityTracker.sectionFrontDidAppear(url);
        currentlyVisibleUrl = url;
    }
}
