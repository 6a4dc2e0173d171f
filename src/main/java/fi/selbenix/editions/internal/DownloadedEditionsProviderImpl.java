/*
 * Lists the editions held on disk as downloaded editions, using the on-disk provider's map keyed
 * by edition UUID. An edition counts as downloaded only when its on-disk data reports that it is
 * ready to be prepared for presentation. Both methods apply that same rule, so the list and the
 * per-UUID check agree, and both must be called on the main thread.
 */
package fi.selbenix.editions.internal;

import fi.selbenix.common.Assertions;
import fi.selbenix.editions.DownloadedEdition;
import fi.selbenix.editions.DownloadedEditionsProvider;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class DownloadedEditionsProviderImpl implements DownloadedEditionsProvider {
    private final OnDiskEditionsProvider onDiskEditionsProvider;

    public DownloadedEditionsProviderImpl(OnDiskEditionsProvider onDiskEditionsProvider) {
        this.onDiskEditionsProvider = onDiskEditionsProvider;
    }

    @Override
    @NotNull
    public List<DownloadedEdition> downloadedEditions() {
        // This fails if it is called off the main thread.
        Assertions.assertMainThread();
        return CollectionsKt.map(
                CollectionsKt.filter(
                        onDiskEditionsProvider.getOnDiskEditions().values(),
                        OnDiskEditionsProvider.OnDiskData::isReadyToBePreparedForPresentation
                ),
                onDiskData -> {
                    Date downloadDate = onDiskData.getDownloadDate();
                    // A missing download date is replaced by the time of this call, so repeated
                    // calls can report different dates for the same edition.
                    if (downloadDate == null) {
                        downloadDate = new Date();
                    }
                    return new DownloadedEdition(onDiskData.getEdition(), downloadDate);
                }
        );
    }

    @Override
    public boolean isEditionDownloaded(@NotNull UUID editionUuid) {
        Assertions.assertMainThread();
        OnDiskEditionsProvider.OnDiskData onDiskData = onDiskEditionsProvider.getOnDiskEditions().get(editionUuid);
        // An unknown UUID returns false, and a known one must also pass the same readiness check
        // used for the list.
        return onDiskData != null && onDiskData.isReadyToBePreparedForPresentation();
    }
}
