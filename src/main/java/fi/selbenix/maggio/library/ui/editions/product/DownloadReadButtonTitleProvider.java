/*
 * Picks the localized label for an edition's action button by asking DownloadedEditionsProvider
 * whether that edition's id is already downloaded.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import fi.selbenix.editions.DownloadedEditionsProvider;
import fi.selbenix.editions.Edition;
import fi.selbenix.maggio.library.standalone.R;

/**
 * This is a presenter class which transforms edition data into a download or read button title.
 */
public final class DownloadReadButtonTitleProvider {
    public static final int $stable = 8;

    private final Resources resources;
    private final DownloadedEditionsProvider downloadedEditionsProvider;

    public DownloadReadButtonTitleProvider(@NonNull Resources resources,
                                           @NonNull DownloadedEditionsProvider downloadedEditionsProvider) {
        this.resources = resources;
        this.downloadedEditionsProvider = downloadedEditionsProvider;
    }

    @NonNull
    public final String buttonTitleForProduct(@NonNull Edition edition) {
        // Downloaded editions get the read title and all others the download title. The check runs
        // on every call, so the label changes after a download only when this method is called
        // again.
        if (downloadedEditionsProvider.isEditionDownloaded(edition.getId())) {
            String string = resources.getString(R.string.ui_read_issue_button_title);
            return string;
        } else {
            String string = resources.getString(R.string.ui_download_issue_button_title);
            return string;
        }
    }

}
