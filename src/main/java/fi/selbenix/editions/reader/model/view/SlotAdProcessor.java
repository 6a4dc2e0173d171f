/*
 * Decides where slot ads go in an issue and inserts them once ads are available. processAdSlot
 * goes straight to the completion listener when the issue has at most one spread or no slot name.
 * Otherwise it either places the ads at once or, while slot ads are still downloading, registers a
 * one-shot listener that places them later. Placement asks the ad source for one flight per
 * eligible spread, inserts the results through IssueViewModel.addSlotInfos and only then signals
 * completion.
 */
package fi.selbenix.editions.reader.model.view;

import androidx.annotation.VisibleForTesting;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.model.SlotAdInfo;

import java.util.ArrayList;

/**
 * Used to manage fetching the Slot Ads for an issue.
 */

public final class SlotAdProcessor {

    public static final SlotAdProcessor INSTANCE = new SlotAdProcessor();

    public interface CompletionListener {
        void onComplete();
    }

    public static void processAdSlot(
            AdManager adManager, IssueViewModel issueViewModel, CompletionListener completionListener) {
        // Uses the same AdManager as the download check, the listener registry and the flight
        // source.
        processAdSlot(adManager, adManager, adManager, issueViewModel, completionListener);
    }

    @VisibleForTesting
    final void performPageViews(IssueViewModel issueViewModel, final String adSlotName,
                                SlotAds slotAds, CompletionListener completionListener) {
        ArrayList<SlotAdInfo> slotInfos = new ArrayList<>();

        // No ad is ever placed after the last spread. SpreadViewModel does not override equals, so
        // this is an identity check against the same shared instance that getSpreads returns.
        final SpreadViewModel doNotAddAfter = issueViewModel.getSpread(issueViewModel.spreadCount() - 1);
        for (SpreadViewModel spreadViewModel : issueViewModel.getSpreads()) {
            if (!spreadViewModel.noAdsAfter() && !spreadViewModel.equals(doNotAddAfter)) {
                final SlotAdFlight slotAdFlight;
                Log.debug(() -> "Calling nextFlightForSlot for slot '" +
                        adSlotName + "', spread index: " + spreadViewModel.getIndexInIssue());
                slotAdFlight = slotAds.nextFlightForSlot(adSlotName);
                if (slotAdFlight != null) {
                    Log.debug(() -> "Got flight: " + slotAdFlight);
                    // Records the position right after this spread; a spread with no flight
                    // available gets nothing.
                    slotInfos.add(new SlotAdInfo(slotAdFlight, spreadViewModel.getIndexInIssue() + 1));
                }
            }
        }

        // The model is updated before onComplete so the listener already sees the inserted
        // spreads.
        issueViewModel.addSlotInfos(slotInfos);

        completionListener.onComplete();
    }

    @VisibleForTesting
    public static void processAdSlot(
            AdManager adLoader, AdManagerListening adLoading, SlotAds slotAds,
            IssueViewModel issueViewModel, CompletionListener completionListener) {
        if (issueViewModel.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.");
            completionListener.onComplete();
            return;
        }

        String adSlotName = issueViewModel.getAdSlotName();
        if (adSlotName == null) {
            // There is no slot ads available on this issue, we move on.
            completionListener.onComplete();
            return;
        }

        if (AdsPrivateApi.isDownloadingSlotAds(adLoader)) { // We need to wait for ads to be downloaded.
            adLoading.addSlotListener(INSTANCE.slotListener(adLoading, issueViewModel, adSlotName, slotAds, completionListener));
        } else {
            INSTANCE.performPageViews(issueViewModel, adSlotName, slotAds, completionListener);
        }
    }

    /**
     * Fires once: when all slot ads are downloaded it unregisters itself and places the ads.
     */
    private AdManager.SlotListener slotListener(AdManagerListening adLoader, IssueViewModel issueViewModel,
                                                String adSlotName, SlotAds slotAds, CompletionListener completionListener) {
        return new AdManager.SlotListener() {
            @Override
            public void onAllAdsDownloaded() {
                // Removes itself before placing ads so that a further download-complete callback
                // cannot insert the same ads a second time.
                adLoader.removeSlotListener(this);
                performPageViews(issueViewModel, adSlotName, slotAds, completionListener);
            }
        };
    }

    private SlotAdProcessor() {
    }
}
