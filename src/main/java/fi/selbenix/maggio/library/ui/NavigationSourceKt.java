/*
 * Maps where a screen was opened from to what its top bar shows: either a back button or a title
 * text. Article titles and section front names become titles, upper-cased with the root locale
 * when the matching case setting in the optional config is UPPER. Every other source kind, and a
 * missing title or name, yields the back button. A source subtype not handled here throws instead
 * of falling back to a default.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.ui.config.CaseMode;
import fi.selbenix.maggio.library.ui.config.TitleConfig;

import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class NavigationSourceKt {
    public static final TopBarTitleMode titleModeFromNavigationSource(NavigationSource navigationSource, TitleConfig config) {
        String upperCase;
        if (navigationSource instanceof NavigationSource.Article) {
            String title = ((NavigationSource.Article) navigationSource).getTitle();
            // A missing article title gives the back button rather than an empty title.
            if (title == null) {
                return TopBarTitleMode.Back.INSTANCE;
            }
            // A null config or article setting leaves the title as it is. The root locale keeps
            // upper-casing the same whatever the device language, so "Sport" becomes "SPORT".
            if ((config != null && config.getArticle() != null ? config.getArticle().getCase() : null) == CaseMode.UPPER) {
                upperCase = title.toUpperCase(Locale.ROOT);
            } else {
                upperCase = title;
            }
            return new TopBarTitleMode.Title(upperCase);
        }
        if (navigationSource instanceof NavigationSource.SectionFront) {
            String name = ((NavigationSource.SectionFront) navigationSource).getName();
            // Search and web sections show a back button instead of a title
            TopBarTitleMode back = name != null ? (name.equals("search") || StringsKt.startsWith(name, "http", false)) ? TopBarTitleMode.Back.INSTANCE : new TopBarTitleMode.Title((config != null && config.getSection() != null ? config.getSection().getCase() : null) == CaseMode.UPPER ? name.toUpperCase(Locale.ROOT) : name) : null;
            // A null section name also ends in the back button. The "http" prefix check is
            // case-sensitive.
            return back == null ? TopBarTitleMode.Back.INSTANCE : back;
        }
        if (navigationSource instanceof NavigationSource.PushNotification) {
            return TopBarTitleMode.Back.INSTANCE;
        }
        if (navigationSource instanceof NavigationSource.UniversalLink) {
            return TopBarTitleMode.Back.INSTANCE;
        }
        if (navigationSource instanceof NavigationSource.BackButton) {
            return TopBarTitleMode.Back.INSTANCE;
        }
        if (navigationSource instanceof NavigationSource.AppNavigation) {
            return TopBarTitleMode.Back.INSTANCE;
        }
        if (navigationSource instanceof NavigationSource.Editions) {
            return TopBarTitleMode.Back.INSTANCE;
        }
        // Reached only for a NavigationSource subtype not listed above.
        throw new NoWhenBranchMatchedException();
    }
}
