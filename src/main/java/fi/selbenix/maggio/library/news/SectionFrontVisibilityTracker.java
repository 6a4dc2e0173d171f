/*
 * Records the URLs of section fronts currently on screen. Because a set holds them, a URL that
 * appears twice becomes invisible after a single disappear call.
 */
package fi.selbenix.maggio.library.news;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class SectionFrontVisibilityTracker {
    public static final int $stable = 8;
    private Set<String> visibleUrls = new LinkedHashSet<>();

    public final boolean isSectionFrontVisible(@NotNull String url) {
        return this.visibleUrls.contains(url);
    }

    public final void sectionFrontDidAppear(@NotNull String url) {
        this.visibleUrls.add(url);
    }

    public final void sectionFrontDidDisappear(@NotNull String url) {
        this.visibleUrls.remove(url);
    }
}
