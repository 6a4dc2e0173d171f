/*
 * Loads the stored ad containers on a background executor and records, for each ad UUID, whether
 * its directory still exists. loadState must be called on the main thread. It queues work that
 * reads the container map through the disk mapper. verifyAds then walks that map, asks the mapper
 * to remove entries whose ad directory or container directory is gone, and calls the completion
 * handler. The handler runs on that executor thread, not on the main thread.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

class AdStateLoader {

    private final AdDiskMapper mAdDiskMapper;
    /**
     * File-system executor from the shared pool; every disk read and removal in this class runs on
     * it.
     */
    private final Executor mBackgroundThreadExecutor = ExecutorPool.INSTANCE.getFsExecutor();

    public AdStateLoader(AdDiskMapper adDiskMapper) {
        mAdDiskMapper = adDiskMapper;
    }

    public void loadState(final File adsDir, final LoadCompletionHandler completionHandler) {
        Assertions.assertMainThread();
        // Disk access happens here, off the main thread, and verifyAds and the completion handler
        // run on this same executor thread.
        mBackgroundThreadExecutor.execute(() -> {
            Map<String, Set<Ad>> containers = mAdDiskMapper.loadContainers(adsDir);
            verifyAds(containers, completionHandler);
        });
    }

    private void verifyAds(Map<String, Set<Ad>> containers, LoadCompletionHandler completionHandler) {
        Assertions.assertNotMainThread();
        Map<UUID, AdState> adStates = new HashMap<>();
        HashSet<Ad> deletedAds = new HashSet<>();
        HashSet<Ad> containerlessAds = new HashSet<>();
        for (String slotId : containers.keySet()) {
            Set<Ad> ads = containers.get(slotId);
            if (ads == null) {
                Log.warn("Container %s has no ads", slotId);
                continue;
            }
            for (Ad ad : ads) {
                // One UUID can appear in several containers, and any copy whose directory exists
                // wins. For example, missing in slot A and present in slot B gives EXISTS. Present
                // in A and missing in B also keeps EXISTS.
                if (ad.getDir().exists()) {
                    adStates.put(ad.getUuid(), AdState.EXISTS);
                } else {
                    AdState state = adStates.get(ad.getUuid());
                    if (state != AdState.EXISTS) {
                        // Ad hasn't been found yet
                        adStates.put(ad.getUuid(), AdState.DELETED);
                    }
                    // Each missing copy is queued for removal, even when a copy of the same UUID
                    // in another container exists.
                    deletedAds.add(ad);
                }
                // Checked separately from the ad directory, so one ad can be queued both for entry
                // removal and for container removal.
                if (!ad.getContainerDir().exists()) {
                    containerlessAds.add(ad);
                }
            }
        }

        if (!deletedAds.isEmpty()) {
            for (Ad deletedAd : deletedAds) {
                mAdDiskMapper.remove(deletedAd.getUuid(), deletedAd.getContainerDir());
            }
        }
        if (!containerlessAds.isEmpty()) {
            for (Ad containerlessAd : containerlessAds) {
                mAdDiskMapper.remove(containerlessAd.getContainerDir());
            }
        }

        // containers is passed as loaded, still holding the ads removed above; only adStates
        // records which UUIDs were found missing.
        completionHandler.loadingCompleted(containers, adStates);

    }

    public interface LoadCompletionHandler {
        void loadingCompleted(Map<String, Set<Ad>> containers, Map<UUID, AdState> adState);
    }
}
