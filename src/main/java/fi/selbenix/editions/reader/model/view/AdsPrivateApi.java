package fi.selbenix.editions.reader.model.view;

import fi.selbenix.ads.AdManager;

/**
 * Ad manager state that slot ad processing needs.
 */
final class AdsPrivateApi {

    private AdsPrivateApi() {
    }

    /**
     * True while the ad manager is still downloading its slot ads.
     */
    static boolean isDownloadingSlotAds(AdManager adManager) {
        return adManager.isDownloadingSlotAds();
    }
}
