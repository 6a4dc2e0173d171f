/*
 * Exposes AdManager operations as public static methods. Each takes the instance as its first
 * argument and forwards the remaining arguments unchanged, returning any result as is. No checks,
 * state or threading are added here, so null handling and ordering rules are whatever AdManager
 * itself applies.
 */
package fi.selbenix.ads;

import android.content.Context;

import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.AppdataNetworking;

import java.io.File;
import java.net.URL;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InternalAccessor {
    /**
     * completion is a raw Function1, so its argument and return types are not checked when it is
     * passed through.
     */
    public static final void adInfoInternal(AdManager instance, String adMarkup, Function1 completion) {
        instance.adInfo(adMarkup, completion);
    }
    public static final void addAnalyticsEventInternal(AdManager instance, String name, JSONArray parameterNames, JSONObject parameters) {
        instance.addAnalyticsEvent(name, parameterNames, parameters);
    }
    public static final void addPersistentListenerInternal(AdManager instance, PersistentListener listener) {
        instance.addPersistentListener(listener);
    }
    /**
     * The only method here that does not take an existing instance; it returns what
     * AdManager.create builds from the same four arguments.
     */
    public static final AdManager createAdManager(Context context, String uuid, StorageOption storageOption, AppdataNetworking appdataNetworking) {
        return AdManager.create(context, uuid, storageOption, appdataNetworking);
    }
    public static final void deleteAdInternal(AdManager instance, String adMarkup, File baseDirectory) {
        instance.deleteAd(adMarkup, baseDirectory);
    }
    public static final void deleteContainerInternal(AdManager instance, File baseDirectory) {
        instance.deleteContainer(baseDirectory);
    }
    public static final boolean hasLoadedAdInternal(AdManager instance, String adMarkup, File baseDirectory) {
        return instance.hasLoadedAd(adMarkup, baseDirectory);
    }
    public static final boolean isLoadingAdInternal(AdManager instance, String adMarkup, File baseDirectory) {
        return instance.isLoadingAd(adMarkup, baseDirectory);
    }
    /**
     * Arguments are passed in the same order AdManager.loadAd takes them.
     */
    public static final void loadAdInternal(AdManager instance, UUID publicationUUID, String adMarkup, URL containerUrl, File baseDirectory) {
        instance.loadAd(publicationUUID, adMarkup, containerUrl, baseDirectory);
    }
    public static final void removePersistentListenerInternal(AdManager instance, PersistentListener listener) {
        instance.removePersistentListener(listener);
    }
    public static final void setUsesSlotAdsInternal(AdManager instance) {
        instance.setUsesSlotAds();
    }
}
