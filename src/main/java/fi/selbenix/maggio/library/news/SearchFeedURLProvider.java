/*
 * Builds a search feed URL by putting the URL-encoded query into every {{query}} placeholder of
 * the template.
 */
package fi.selbenix.maggio.library.news;

import java.net.URLEncoder;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class SearchFeedURLProvider {
    public static final int $stable = 0;
    @NotNull
    private final String urlTemplate;

    public SearchFeedURLProvider(@NotNull String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    @NotNull
    public final String getUrl(@NotNull String query) {
        try {
            // Form encoding turns a space into "+"; for example, "oil price" becomes "oil+price".
            String encodedQuery = URLEncoder.encode(query, "utf-8");
            // The match is case-sensitive and replaces every occurrence. A template without the
            // placeholder is returned unchanged.
            return StringsKt.replace(this.urlTemplate, "{{query}}", encodedQuery, false);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
