/*
 * Runs the app's single ad manager. The constructor checks the identifier and the network
 * permissions, registers itself as the process-wide instance, and builds storage, MRAID,
 * analytics, a parameter store and request queues. It then starts AdStates loading on a separate
 * thread. When loading completes, onAdStatesLoaded creates AdOperations and sets the volatile flag
 * that waitForInit polls, so most public ad calls block until then. Slot ads start only through
 * setUsesSlotAds or the first nextFlightForSlot(s) call. Download and load events reach the
 * listeners through runnables posted to the main thread, and foreground and background transitions
 * drive refresh and pausing or resuming of analytics.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.networking.ServerAddresses;

import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.shared.OpenLinkDelegate;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, SlotAds {
    /**
     * The default server root. It passes through ServerAddresses.url, and getBaseUrl replaces it
     * with the test property when that property is set.
     */
    private static final String BASE_URL_STRING = "https://data.richie.app/";
    /**
     * Built into the selector URL path and into the names of the selector script, etag, state file
     * and slot ad directory, so a new value starts from fresh files.
     */
    private static final int AD_SELECTOR_VERSION = 2;

    /**
     * The process-wide instance, set by the constructor and by injectAdManagerInternal. The main
     * constructor refuses to run while it is non-null.
     */
    private static AdManagerInternal instance;
    /**
     * A single background thread handed to MraidManager, AnalyticsUploader, the parameter
     * KeyValueStore and SlotAdFiles, so any work they submit to it runs one task at a time.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private final ConnectivityManager mConnectivityManager;
    private final MraidManager mMraidManager;
    private final MraidFiles mMraidFiles;
    private final AppdataNetworking mAppdataNetworking;
    private final KeyValueStore mGlobalParametersStore;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    private final IUrlDownloadQueue mNativeRequestQueue;
    private final RichieMraidEventProcessor mEventProcessor;
    private final File mBaseDir;
    /**
     * Null until AdStates finishes loading. Public methods copy it into a local after waitForInit
     * and log an error instead of calling it when it is null.
     */
    private AdOperations mAdOperations;
    /**
     * AdStates gets its own thread, separate from mExecutor. Its load completion is what finishes
     * initialization.
     */
    private final AdStates mAdStates = new AdStates(Executors.newSingleThreadExecutor());
    private final Context mContext;

    private final AnalyticsUploader mAnalyticsUploader;
    private final ApplicationLifecycle mApplicationLifecycle;
    private final AdInfoGateway mAdInfoGateway;
    /**
     * Stays null until setUsesSlotAds or the first nextFlightForSlot(s) call creates it, so every
     * method that uses it outside those paths checks for null.
     */
    private SlotAdManager mSlotAdManager;
    /**
     * Both listener lists are touched only on the main thread: add and remove assert it, and the
     * notify paths iterate a copy inside runnables posted to the main thread.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final String mApplicationIdentifier;

    private boolean mTesting_isDownloadingSlotAds;
    /**
     * Written by onAdStatesLoaded and polled by waitForInit from other threads. Because it is
     * volatile, the write becomes visible without locks.
     */
    private volatile boolean mInitializationDone;

    /**
     * Called on the main thread, through postAllAdsDownloaded, when the slot ad manager reports
     * that all ads are complete.
     */
    public interface SlotListener {
        void onAllAdsDownloaded();
    }

    /**
     * Uses a fresh AppdataNetworkingImpl built from the given context.
     */
    public static AdManager create(Context context, String applicationIdentifier, StorageOption storageOption) {
        return create(context, applicationIdentifier, storageOption, new AppdataNetworkingImpl(context));
    }

    public static AdManager create(Context context, String applicationIdentifier) {
        return create(context, applicationIdentifier, StorageOption.INTERNAL);
    }

    @Override
    public SlotAdFlight nextFlightForSlots(String... slots) {
        return nextFlightForSlots(Arrays.asList(slots));
    }

    @VisibleForTesting
    public AdManager(boolean testing_isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mContext = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mNativeRequestQueue = null;
        mAdInfoGateway = null;
        mTesting_isDownloadingSlotAds = testing_isDownloadingSlotAds;
    }

    /**
     * Must be called on the main thread with a non-empty identifier and with INTERNET and
     * ACCESS_NETWORK_STATE granted, otherwise it throws. A second construction throws while
     * instance is set.
     */
    public AdManager(Context context,
              String applicationIdentifier,
              File baseDir,
              AppdataNetworking appdataNetworking) {
        Assertions.assertMainThread();
        RxJavaUtils.setUndeliverableExceptionHandler();

        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }
        if (instance != null) {
            throw new IllegalStateException("Only one instance of AdManager is supported.");
        }

        // Registered before the rest of construction, so getInstance returns this object from here
        // on.
        instance = this;

        System.out.println("Richie Ads version 202602025");

        mAppdataNetworking = appdataNetworking;

        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");
        mContext = context;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;
        // The callbacks use mMraidManager, mConnectivityManager and mAnalyticsUploader, which are
        // assigned later in this constructor.
        ApplicationLifecycle.Callbacks callbacks = new ApplicationLifecycleListener();
        mApplicationLifecycle = new ApplicationLifecycle(callbacks, true);
        mAdPackagesDownloadQueue = new URLDownloadQueue(AdManager.class.getName() + ".packages", context, appdataNetworking);

        // Creates the base directory before AdStates is started on it. Only that one directory is
        // made, because mkdir does not create missing parents, and a failure is only logged.
        configureDirectories();
        // Starts AdStates loading asynchronously, so initialization is not done when the
        // constructor returns.
        initializeAdOperations();

        // The same value names the local MRAID file and is passed to MraidManager.
        String mraidVersion = "202602025";
        mMraidFiles = new MraidFiles(baseDir, mraidVersion, ".mraid.js");
        mMraidManager = new MraidManager(AdManager.getBaseUrl(), mraidVersion, baseDir, mExecutor, appdataNetworking, mMraidFiles);

        // These endpoints go through getBaseUrl, so a test server property redirects them.
        // AdInfoGateway below follows only the app's server setting.
        String tokenDownloadUrl = AdManager.getBaseUrl() + "analytics-upload/v1/new-token";
        String analyticsUrl = AdManager.getBaseUrl() + "analytics-upload/v2/events";
        AnalyticsUserTokenDownloader analyticsUserTokenDownloader = new AnalyticsUserTokenDownloader(tokenDownloadUrl, appdataNetworking);
        File analyticsCacheFile = new File(mBaseDir, "analyticscache.json");
        NormalClock clock = new NormalClock();
        mAnalyticsUploader = new AnalyticsUploader(applicationIdentifier, analyticsUserTokenDownloader, UiThreadExecutor.INSTANCE, mExecutor, analyticsUrl, appdataNetworking);
        // Started right away with the context. The lifecycle callbacks pause and resume it
        // afterwards.
        mAnalyticsUploader.start(context);

        File globalParametersFile = new File(baseDir, "persisted_ad_parameters.json");
        // Global parameters persist in a JSON file under the base directory. The store is shared
        // with the event processor and the slot ad manager.
        mGlobalParametersStore = new KeyValueStore(globalParametersFile, mExecutor, clock);

        // Unlike the packages queue, this queue is built without appdataNetworking.
        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", context);
        MraidNativeRequest mraidNativeRequest = new MraidNativeRequest(mNativeRequestQueue);
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, mraidNativeRequest);

        mAdInfoGateway = new AdInfoGateway(ServerAddresses.url(BASE_URL_STRING), applicationIdentifier, appdataNetworking);

        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // If the app is already in the foreground at creation, the foreground callback runs now,
        // so MRAID and slot data refresh and analytics resume. This must stay last because the
        // callback uses the fields assigned above.
        if (!mApplicationLifecycle.getAppInBackground()) {
            callbacks.onAppToForeground();
        }

    }

    /**
     * Returns the TEST_RUNNER_SERVER_URL system property when it is set, else the server address
     * derived from BASE_URL_STRING. Callers append relative paths directly, so an override needs
     * its trailing slash.
     */
    private static String getBaseUrl() {
        String fromTestSettings = System.getProperty("TEST_RUNNER_SERVER_URL");
        if (fromTestSettings != null) {
            return fromTestSettings;
        }
        return ServerAddresses.url(BASE_URL_STRING);
    }

    /**
     * Get the singleton instance of an AdManager.
     *
     * @return The singleton instance. Throws if it has not previously been initialized with {@link AdManager#create(Context, String)}.
     */
    public static AdManagerInternal getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("AdManager not initialized");
        }
    }

    /**
     * Maps a storage option to a subdirectory of the app's files dir or of the external files dir,
     * named from a fixed prefix plus the identifier. EXTERNAL with no external dir throws
     * IllegalArgumentException, as does any other option.
     */
    private static File baseDirForStorageOption(@NonNull Context context, @NonNull String applicationIdentifier, StorageOption storageOption) {
        switch (storageOption) {
            case INTERNAL:
                return getRichieAdsDataDir(context.getFilesDir(), applicationIdentifier);
            case EXTERNAL:
                File externalFilesDir = StorageOption.sdCardFilesDir(context);
                if (externalFilesDir != null) {
                    return getRichieAdsDataDir(externalFilesDir, applicationIdentifier);
                } else {
                    throw new IllegalArgumentException("SD card not found");
                }
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    // Deletes data left in the storage location that is not in use.
    private static void checkForExistingDataAndDeleteIfNeeded(@NonNull Context context, @NonNull String applicationIdentifier, StorageOption storageOption) {
        // Runs on the file-system executor, so create does not wait for the deletion. It looks at
        // the option that was not chosen and removes that option's directory if it exists.
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            StorageOption otherStorageOption;
            switch (storageOption) {
                case INTERNAL:
                    // With internal storage and no external dir there is nothing to clean, and
                    // baseDirForStorageOption would throw for EXTERNAL.
                    if (StorageOption.sdCardFilesDir(context) == null) {
                        Log.debug("No SD card in device.");
                        return;
                    }
                    otherStorageOption = StorageOption.EXTERNAL;
                    break;
                case EXTERNAL:
                    otherStorageOption = StorageOption.INTERNAL;
                    break;
                default:
                    // Thrown on the executor thread, not to the caller of create.
                    throw new IllegalArgumentException("Invalid data dir location");
            }
            File file = baseDirForStorageOption(context, applicationIdentifier, otherStorageOption);
            if (file.exists()) {
                Log.debug("Old data dir found at '" + file + "', deleting...");
                if (Helpers.deleteDirectory(file)) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    private static File getRichieAdsDataDir(File root, String applicationIdentifier) {
        return new File(root, "RichieAds-" + applicationIdentifier);
    }

    /**
     * A directory in the cache dir that only reset deletes.
     */
    private static File getLegacyRichieDataDir(Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    /**
     * Initialize the AdManager singleton.
     *
     * @param context The application context.
     * @param applicationIdentifier Unique identifier for the application.
     * @param storageOption Where the cache files are stored.
     * @param appdataNetworking An instance of AppdataNetworking.
     * @return An initialized AdManager singleton entity.
     */
    @NonNull
    public static AdManager create(Context context, String applicationIdentifier, StorageOption storageOption, AppdataNetworking appdataNetworking) {
        // The cleanup is queued first and runs alongside construction. The instance holds the
        // application context rather than the context passed in.
        checkForExistingDataAndDeleteIfNeeded(context, applicationIdentifier, storageOption);
        return new AdManager(context.getApplicationContext(), applicationIdentifier, baseDirForStorageOption(context, applicationIdentifier, storageOption), appdataNetworking);
    }

    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");

            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        // The completion callback runs onAdStatesLoaded. AdStates decides which thread it runs on.
        mAdStates.startManager(mBaseDir, () -> AdManager.runAdStatesLoaded(this));
    }

    private void onAdStatesLoaded() {
        Log.debug("AdStates loading completed.");
        // AdOperations is created before the flag is set. Through the volatile write, any thread
        // that sees mInitializationDone as true also sees a non-null mAdOperations.
        mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
        mInitializationDone = true;
        Log.debug("Init completed");
    }

    /**
     * Runs on the main thread through postOnLoadStarted and iterates a copy of the list.
     */
    private void notifyLoadStarted(String adIdentifier, File destination) {
        List<PersistentListener> listenersCopy = getPersistentListenersCopy();
        for (PersistentListener listener : listenersCopy) {
            listener.onLoadStarted(adIdentifier, destination);
        }
    }

    private void onSlotAdDisplayed(SlotAdFlight slotAdFlight) {
        // Unlike invalidateSlotAdFlight, which ignores a missing slot ad manager, this AdView
        // callback path asserts that one exists.
        Assertions.assertTrue(mSlotAdManager != null);
        mSlotAdManager.onAdDidDisplay(slotAdFlight);
    }

    private void onSlotAdNotDisplayed(SlotAdFlight slotAdFlight) {
        Assertions.assertTrue(mSlotAdManager != null);
        mSlotAdManager.onAdDidNotDisplay(slotAdFlight);
    }

    // Entry points for the shared runnable and callback classes.
    public static void runAdStatesLoaded(AdManager adManager) {
        adManager.onAdStatesLoaded();
    }

    public static void runLoadStartedListeners(AdManager adManager, String adIdentifier, File destination) {
        adManager.notifyLoadStarted(adIdentifier, destination);
    }

    public static void runSlotAdDisplayed(AdManager adManager, SlotAdFlight slotAdFlight) {
        adManager.onSlotAdDisplayed(slotAdFlight);
    }

    public static void runSlotAdNotDisplayed(AdManager adManager, SlotAdFlight slotAdFlight) {
        adManager.onSlotAdNotDisplayed(slotAdFlight);
    }

    /**
     * Switches to the main thread before notifying, because slot listeners are only added and
     * removed there.
     */
    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(() -> {
            List<SlotListener> listenersCopy = getSlotListenersCopy();
            for (SlotListener listener : listenersCopy) {
                listener.onAllAdsDownloaded();
            }
        });
    }

    /**
     * Returns a copy, so a listener can add or remove listeners during its callback without
     * disturbing the loop.
     */
    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<>(mPersistentListeners);
    }

    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    /**
     * Returns File handle to MRAID file.
     */
    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    /**
     * Get an instance of AppdataNetworking.
     *
     * @return AppdataNetworking
     */
    public AppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    /**
     * Deletes all Richie files and the analytics database.
     *
     */
    @VisibleForTesting
    static public void reset(Application app, StorageOption storageOption, String applicationIdentifier) {
        Log.info("Deleting all Richie Ads content.");
        try {
            boolean baseDirDeleted = Helpers.deleteDirectory(baseDirForStorageOption(app, applicationIdentifier, storageOption));
            if (baseDirDeleted) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }

            boolean legacyDirDeleted = Helpers.deleteDirectory(getLegacyRichieDataDir(app));
            if (legacyDirDeleted) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }
            AnalyticsEventDatabaseHelper.deleteDatabase(app, applicationIdentifier);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Does not wait for initialization.
     */
    public void adInfo(String adIdentifier, Function1 listener) {
        AdInfoGatewayKt.adInfo(mAdInfoGateway, adIdentifier, listener);
    }

    @VisibleForTesting
    public void addAnalyticsEvent(String eventName, JSONArray namePath, JSONObject parameters) {
        Assertions.assertMainThread();

        waitForInit();

        if (namePath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }

        JSONObject jsonEvent = new JSONObject();
        JSONArray eventNamePath = new JSONArray().put(eventName);
        try {
            for (int i = 0; i < namePath.length(); i++) {
                eventNamePath.put(namePath.get(i));
            }
            jsonEvent.put("name", eventNamePath);
            jsonEvent.put("parameters", parameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        Event event;
        try {
            event = Event.createEventWithCurrentTimestamp(jsonEvent);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    @Override
    public void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("error", namePath, parameters);
    }

    /**
     * Add a persistent listener for ad loading events.
     * A persistent listener will receive all events posted after it is added, until it is removed.
     *
     * @param listener An instance of PersistentListener to receive AdManager state changes.
     */
    @Override
    public void addPersistentListener(PersistentListener listener) {
        // The list does not remove duplicates, so adding the same listener twice delivers each
        // event to it twice.
        Assertions.assertMainThread();
        mPersistentListeners.add(listener);
    }

    @Override
    public void addSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        mSlotListeners.add(listener);
    }

    public void addUsageAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("usage", namePath, parameters);
    }

    /**
     * Unlike get and set, clearing does not wait for initialization.
     */
    public void clearGlobalPersistedParameters() {
        mGlobalParametersStore.clear();
    }

    /**
     * Copy the MRAID file for a particular ad.
     *
     * @param adIdentifier   The server-defined identifier for the ad.
     * @param targetLocation The destination directory filenames for copying MRAID.
     * @return Created file successfully.
     */
    @VisibleForTesting
    @Override
    public boolean copyMraid(String adIdentifier, File targetLocation) {
        Log.debug("Copying MRAID...");

        File sourceFile = getMraidFile();
        File destFile = new File(targetLocation, adIdentifier + File.separator + "mraid.js");
        if (!sourceFile.exists()) {
            Log.warn("Could not find MRAID from " + sourceFile.getPath());
            return false;
        }

        if (!Helpers.copyFile(sourceFile, destFile)) {
            Log.warn("Could not copy MRAID to " + destFile.getPath());
            return false;
        }
        return true;
    }

    /**
     * Delete a particular version of an ad.
     *
     * @param adIdentifier The server-defined identifier the ad.
     * @param destination  The destination directory for files to be stored in.
     */
    @Override
    public void deleteAd(String adIdentifier, File destination) {
        waitForInit();
        AdOperations adOperations = mAdOperations;
        if (adOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }

        adOperations.deleteAd(adIdentifier, destination);
    }

    /**
     * Delete a particular ad container (slot).
     *
     * @param destination  The destination directory for files to be stored in.
     */
    @Override
    public void deleteContainer(File destination) {
        waitForInit();
        AdOperations adOperations = mAdOperations;
        if (adOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }

        adOperations.deleteContainer(destination);
    }

    /**
     * Get the data model for a particular ad version.
     *
     * @param adIdentifier The server-defined identifier for the ad.
     * @param destination  The directory the ad is stored in.
     * @return Ad data model.
     * @see Ad
     */
    @Override
    public Ad getAd(String adIdentifier, File destination) {
        waitForInit();
        AdOperations adOperations = mAdOperations;
        if (adOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }

        return adOperations.getAd(adIdentifier, destination);
    }

    /**
     * Get a list of ad identifiers downloaded for a destination directory.
     *
     * @param destination The destination directory for files to be stored in.
     * @return List of ad identifiers, or an empty list.
     */
    @Override
    public List<String> getAdIdentifiers(File destination) {
        // Reads AdStates directly rather than going through AdOperations.
        waitForInit();
        return mAdStates.getAdIdentifiers(destination);
    }

    /**
     * Get the application's unique ID.
     *
     * @return Application ID inserted to Richie on instantiation.
     */
    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    /**
     * Get object to handle MRAID messages.
     *
     * @return Instance of EventProcessor.
     */
    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    /**
     * Get executor for AdManager operations.
     *
     * @return Executor.
     */
    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    public String getGlobalPersistedParameter(String key) {
        // Blocks until AdStates has loaded, like the setter.
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        return mNativeRequestQueue;
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        // Blocks until initialization is done. AnalyticsUploader decides how the token reaches the
        // listener.
        waitForInit();
        mAnalyticsUploader.getUserToken(listener);
    }

    /**
     * Check if a particular version of ad has been loaded.
     *
     * @param adIdentifier The server-defined identifier for the ad.
     * @param destination  The directory the ad is stored in.
     * @return True if the ad exists.
     */
    @Override
    public boolean hasLoadedAd(String adIdentifier, File destination) {
        // True only when all three checks pass: AdStates has a record, its state is EXISTS, and
        // the ad's local index file is on disk. A record whose files were removed outside AdStates
        // reads as not loaded.
        waitForInit();
        Ad ad = mAdStates.getAd(adIdentifier, destination);
        AdState state = mAdStates.getState(adIdentifier, destination);

        return (ad != null) && (state == AdState.EXISTS) && ad.getLocalIndex().exists();
    }

    /**
     * Instance no-longer usable.
     */
    @VisibleForTesting
    public void invalidate() {
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    @Override
    public void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        if (mSlotAdManager != null) {
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight);
        }
    }

    @Override
    public boolean isDownloadingSlotAds() {
        return mTesting_isDownloadingSlotAds ||
                ( mSlotAdManager != null && mSlotAdManager.isDownloadingAds() );
    }

    /**
     * Check if a particular version of an ad has is currently being loaded.
     *
     * @param adIdentifier The server-defined identifier for the ad.
     * @param destination  The directory the ad is stored in.
     * @return True if the ad is currently being loaded.
     */
    @Override
    public boolean isLoadingAd(String adIdentifier, File destination) {
        waitForInit();
        AdOperations adOperations = mAdOperations;
        if (adOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }

        return adOperations.isLoadingAd(adIdentifier, destination);
    }

    /**
     * Call to load an ad.
     *
     * @param loadId       The identifier to pair a listener for the loading task.
     * @param adIdentifier The server-defined identifier for the ad.
     * @param url          Location on the server for the ad.
     * @param destination  The directory to save the ad.
     */
    @Override
    public void loadAd(UUID loadId, String adIdentifier, URL url, File destination) {
        waitForInit();
        AdOperations adOperations = mAdOperations;
        if (adOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }

        adOperations.loadAd(loadId, adIdentifier, url, destination);
    }

    @Override
    public SlotAdFlight nextFlightForSlot(String slot) {
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        return mSlotAdManager.nextFlightForSlot(slot);
    }

    @Override
    public SlotAdFlight nextFlightForSlots(@NonNull Collection<String> slots) {
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        for (String slot : slots) {
            SlotAdFlight flight = mSlotAdManager.nextFlightForSlot(slot);
            if (flight != null) {
                return flight;
            }
        }

        return null;
    }

    /**
     * Can be called from any thread. The values are captured and delivered to a copy of the
     * listener list on the main thread, as in the other post methods below.
     */
    public void postOnDownloadProgress(final String adIdentifier, final File destination, final long totalBytesDownloaded, final long totalBytesExpected) {
        mMainThreadHandler.post(() -> {
            List<PersistentListener> listenersCopy = getPersistentListenersCopy();
            for (PersistentListener listener : listenersCopy) {
                listener.onDownloadProgress(adIdentifier, destination, totalBytesDownloaded, totalBytesExpected);
            }
        });
    }

    public void postOnDownloadStarted(String adIdentifier, File destination) {
        mMainThreadHandler.post(() -> {
            List<PersistentListener> listenersCopy = getPersistentListenersCopy();
            for (PersistentListener listener : listenersCopy) {
                listener.onDownloadStarted(adIdentifier, destination);
            }
        });
    }

    public void postOnLoadFailed(final String adIdentifier, final File destination) {
        mMainThreadHandler.post(() -> {
            List<PersistentListener> listenersCopy = getPersistentListenersCopy();
            for (PersistentListener listener : listenersCopy) {
                listener.onLoadFailed(adIdentifier, destination);
            }
        });
    }

    public void postOnLoadStarted(final String adIdentifier, final File destination) {
        // Posts a Runnable that calls notifyLoadStarted on the main thread.
        mMainThreadHandler.post(() -> AdManager.runLoadStartedListeners(this, adIdentifier, destination));
    }

    public void postOnLoaded(final String adIdentifier, final File destination) {
        mMainThreadHandler.post(() -> {
            List<PersistentListener> listenersCopy = getPersistentListenersCopy();
            for (PersistentListener listener : listenersCopy) {
                listener.onLoaded(adIdentifier, destination);
            }
        });
    }

    public void postOnLocalCopyStarted(String adIdentifier, File destination) {
        mMainThreadHandler.post(() -> {
            List<PersistentListener> listenersCopy = getPersistentListenersCopy();
            for (PersistentListener listener : listenersCopy) {
                listener.onLocalCopyStarted(adIdentifier, destination);
            }
        });
    }

    @Override
    public void registerAdViewWithSlotAd(final AdView adView, final SlotAdFlight slotAdFlight) {
        // Marks the flight used before the callbacks are attached. Appearance is reported as
        // displayed and non-appearance as not displayed.
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> AdManager.runSlotAdDisplayed(this, slotAdFlight));
        adView.addViewDidNotAppearCallback(() -> AdManager.runSlotAdNotDisplayed(this, slotAdFlight));
    }

    /**
     * Remove a persistent listener.
     *
     * @param listener An instance of PersistentListener to receive AdManager state changes.
     */
    @Override
    public void removePersistentListener(PersistentListener listener) {
        // List.remove takes out one occurrence, so a listener added twice is still registered once
        // afterwards. A listener that is not registered is ignored without a log.
        Assertions.assertMainThread();
        if (mPersistentListeners.contains(listener)) {
            if (mPersistentListeners.remove(listener)) {
                Log.debug("Persistent listener removed.");
            } else {
                Log.warn("Could not remove persistent listener.");
            }
        }
    }

    @Override
    public void removeSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        if (mSlotListeners.contains(listener)) {
            if (mSlotListeners.remove(listener)) {
                Log.debug("Slot listener removed.");
            } else {
                Log.warn("Could not remove slot listener.");
            }
        }
    }

    public void setGlobalPersistedParameter(String key, String value) {
        // Blocks until initialization is done before writing to the store.
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    public void setOpenLinkDelegate(OpenLinkDelegate delegate) {
        mEventProcessor.setOpenLinkDelegate(delegate);
    }

    /**
     * Initializes slot ads to be ready to be used.
     * Should be called once during initialization when slot ads are used.
     */
    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        waitForInit();
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }
        startSlotAdManager();
    }

    private void startSlotAdManager() {
        // The selector URL is built from getBaseUrl, the selector version and the application
        // identifier. If it cannot be parsed, the method logs and returns, and mSlotAdManager
        // stays null.
        URL url = URLDownload.getUrlFromString(AdManager.getBaseUrl() + "slots/v" + AD_SELECTOR_VERSION + "/android/" + mApplicationIdentifier + "/adselector.js");
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        // The selector script, etag and state files are named with AD_SELECTOR_VERSION, so
        // changing it ignores the files of other versions.
        SlotAdFiles slotAdFiles = new SlotAdFiles(UiThreadExecutor.INSTANCE,
                mExecutor,
                new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"));
        URLDownload urlDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);
        SlotAdSelectorDownloader selectorDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, urlDownload);
        // The unversioned ads directory is removed in the background on the file-system executor,
        // through a temporary directory under the base dir.
        File oldAdsDir = new File(mBaseDir, "ads");
        if (oldAdsDir.exists()) {
            Log.debug("Deleting old slot ads...");
            Helpers.deleteDirectoryInBackground(oldAdsDir, new File(mBaseDir, "deletion-temp-dir"),
                    ExecutorPool.INSTANCE.getFsExecutor());
        }
        File slotAdDir = new File(mBaseDir, "slot-ads-v" + AD_SELECTOR_VERSION);
        // AdManager is passed in two roles, and completion comes back through
        // SlotAdManagerListenerImpl.
        mSlotAdManager = new SlotAdManager(
                slotAdFiles,
                selectorDownloader,
                slotAdDir,
                this,
                this,
                mGlobalParametersStore,
                new SlotAdManagerListenerImpl());
    }

    /**
     * Polls every 100 ms until onAdStatesLoaded sets the flag. An interrupt is logged and the loop
     * continues, and there is no timeout, so callers block for as long as AdStates takes to load.
     */
    private void waitForInit() {
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    /**
     * Does nothing without connectivity. Slot data is refreshed only when slot ads have been
     * started.
     */
    private void refresh() {
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }
        mMraidManager.refresh();
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    private boolean isInternetConnectionAvailable() {
        return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager);
    }

    /**
     * Replaces the static instance. Passing null lets a later constructor run again.
     */
    @VisibleForTesting
    public static void injectAdManagerInternal(AdManagerInternal adManagerInternal) {
        instance = adManagerInternal;
    }

    /**
     * Going to the foreground refreshes the server data and resumes analytics. Going to the
     * background only pauses analytics.
     */
    private class ApplicationLifecycleListener implements ApplicationLifecycle.Callbacks {
        @Override
        public void onAppToForeground() {
            Log.debug("");
            refresh();
            mAnalyticsUploader.resume();
        }

        @Override
        public void onAppToBackground() {
            Log.debug("");
            mAnalyticsUploader.pause();
        }
    }

    /**
     * onAllAdsComplete passes the news on to slot listeners on the main thread. The selector
     * injection notice is ignored.
     */
    private class SlotAdManagerListenerImpl implements SlotAdManager.Listener {

        @Override
        public void onAllAdsComplete() {
            postAllAdsDownloaded();
        }

        @Override
        public void onAdSelectorInjected() {

        }
    }
}
