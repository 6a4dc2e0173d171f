/*
 * Declares the ad manager contract: listener registration, slot ad flight handling, and per-ad
 * operations keyed by an identifier plus a container directory. It also covers MRAID copying,
 * container deletion, error analytics and access to an executor and event processor.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.PersistentListener;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdManagerInternal {
    public abstract void addPersistentListener(PersistentListener listener);
    public abstract void removePersistentListener(PersistentListener listener);
    public abstract boolean isDownloadingSlotAds();
    public abstract List<String> getAdIdentifiers(File containerDir);
    public abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);
    public abstract void invalidateSlotAdFlight(SlotAdFlight slotAdFlight);
    public abstract boolean isLoadingAd(final String identifier, final File containerDir);
    public abstract boolean hasLoadedAd(final String identifier, final File containerDir);
    /**
     * The UUID names the ad package, so the same UUID in another container can be copied locally
     * instead of downloaded.
     */
    public abstract void loadAd(final UUID uuid, final String identifier, final URL remoteURL, final File containerDir);
    /**
     * AdOperations.unzipAd only logs a false result and still moves the ad into place.
     */
    public abstract boolean copyMraid(final String uuid, final File containerDir);
    public abstract Executor getExecutor();
    public abstract void deleteContainer(File containerDir);
    public abstract void deleteAd(String identifier, File containerDir);
    public abstract void addErrorAnalyticsEvent(JSONArray madeRequests, JSONObject slotAdTrackingEventsListJSON);
    public abstract RichieMraidEventProcessor getEventProcessor();
}
