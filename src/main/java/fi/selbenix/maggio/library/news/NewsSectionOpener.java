/*
 * Opens a section front as an overlay fragment through the fragment presenter obtained from
 * Provider, resolving the parsed link against the base URL given at construction.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.ui.FragmentPresenter;
import fi.selbenix.maggio.library.ui.NavigationSource;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class NewsSectionOpener {
    public static final int $stable = 0;
    private final String sectionBaseUrl;

    public NewsSectionOpener(String sectionBaseUrl) {
        this.sectionBaseUrl = sectionBaseUrl;
    }

    public final void openSection(@NotNull UniversalLinkParserResult.SectionFrontUrl url, @NotNull NavigationSource source) {
        // The callback receives the presenter as an untyped value. When it is null, nothing opens.
        Provider.INSTANCE.getFragmentPresenter().last(presenter -> {
            FragmentPresenter fragmentPresenter = (FragmentPresenter) presenter;
            if (fragmentPresenter != null) {
                // The fragment is shown under the tag "DynamicSectionFront", built from the link's
                // URL combined with the base URL.
                fragmentPresenter.presentFragmentAsOverlay(
                        NewsSectionFragment.Companion.newInstance(url.urlWithBase(this.sectionBaseUrl), source),
                        "DynamicSectionFront");
            }
            return Unit.INSTANCE;
        });
    }
}
