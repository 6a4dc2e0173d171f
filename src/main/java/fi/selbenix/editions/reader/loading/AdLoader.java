/*
 * Loads a set of ads, by identifier, into one container directory through AdManager, and reports
 * each ad's result, the total byte progress and completion to a Listener. The calls must come in
 * order: prepareForLoadingAds, queueAd for each ad, setListener, then startLoading. Either cancel
 * or invalidate ends the loader. startLoading registers a PersistentListener on the AdManager, and
 * its filtered events move each AdState through its State values. Each terminal event runs
 * checkForCompletion, which reports progress and onFinished when every queued ad is LOADED or
 * FAILED.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdInfo;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.ads.ResultCompat;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashMap;

import kotlin.Unit;

public class AdLoader {
    
    private final AdManager mAdManager;
    
    /**
     * Set by prepareForLoadingAds. Used both to filter AdManager events and as the target
     * directory in every InternalAccessor call.
     */
    private File mContainerDir;
    
    /**
     * Keyed by ad identifier. The set of keys is fixed once loading starts, because queueAd throws
     * while mIsLoading is true.
     */
    private final HashMap<String, AdState> mAdStates = new HashMap<>();
    
    private Listener mListener;
    
    /**
     * Created and registered in startLoading and removed in cancel and invalidate. The reference
     * is kept so that the same instance can be unregistered.
     */
    private PersistentListener mPersistentListener;
    
    /**
     * True from startLoading until cancel. The asynchronous adInfo callback checks it so that it
     * drops results that arrive after a cancel.
     */
    private boolean mIsLoading;
    
    private boolean mCancelled;
    
    public interface Listener {
        /**
         * Called when total download progress changes.
         *
         * @param downloadedBytes bytes downloaded total.
         * @param expectedBytes expected byte count to download.
         */
        void onDownloadProgress(AdLoader adLoader, long downloadedBytes, long expectedBytes);
        
        /**
         * Called when ad load has completed successfully.
         */
        void onAdLoaded(AdLoader adLoader, String identifier);
        
        /**
         * Called when failed to load an ad.
         */
        void onAdLoadFailed(AdLoader adLoader, String identifier);
        
        /**
         * Called when ad loading completes, successfully or otherwise.
         *
         * @param hasFailed flag whether at least one ad failed to load.
         */
        void onFinished(AdLoader adLoader, boolean hasFailed);
    }
    
    public AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }
    
    /**
     * Cancels ongoing loading process. Invalidates this AdLoader. May only be called from main thread. Calling more
     * than once has no additional effect.
     */
    public void cancel() {
        Assertions.assertMainThread();
        
        // Clearing mIsLoading makes pending adInfo callbacks return without starting a load.
        // Nulling the listener turns every post method into a no-op, so no events reach the caller
        // after cancel.
        mIsLoading = false;
        mCancelled = true;
        mListener = null;
        InternalAccessor.removePersistentListenerInternal(mAdManager, mPersistentListener);
        mPersistentListener = null;
        
        // Only ads that AdManager still reports as loading into this directory are deleted, so ads
        // that already finished loading keep their files.
        for (AdState adState : mAdStates.values()) {
            if (InternalAccessor.isLoadingAdInternal(mAdManager, adState.getIdentifier(), mContainerDir)) {
                InternalAccessor.deleteAdInternal(mAdManager, adState.getIdentifier(), mContainerDir);
            }
        }
    }
    
    /**
     * Invalidates this AdLoader. Calling more than once has no additional effect. Invalidating before load is
     * completed does not cancel downloads.
     */
    public void invalidate() {
        // Unlike cancel, this leaves mIsLoading true, so pending adInfo callbacks still start
        // their loads. Only the notifications to the caller stop.
        mCancelled = true;
        mListener = null;
        InternalAccessor.removePersistentListenerInternal(mAdManager, mPersistentListener);
        mPersistentListener = null;
    }
    
    /**
     * Prepare loader for loading ads to target container directory. May only be called once, before loading
     * has started. Target directory must exist.
     *
     * @param containerDir target directory for ads.
     */
    public void prepareForLoadingAds(File containerDir) {
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        } else if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        } else if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        } else if (mAdStates.size() > 0) {
            throw new IllegalStateException("Loading already prepared");
        } else {
            mContainerDir = containerDir;
        }
    }
    
    /**
     * Adds ad to the queue. Adding ads after loading has started is not permitted.
     *
     * @param identifier ad to add.
     */
    public void queueAd(String identifier) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        } else if (mAdStates.get(identifier) != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        } else {
            // Every ad starts as UNKNOWN with zero bytes. Progress reports stay suppressed while
            // any ad is still UNKNOWN.
            AdState adState = new AdState();
            adState.setIdentifier(identifier);
            adState.setDownloadedBytes(0);
            adState.setState(AdState.State.UNKNOWN);
            mAdStates.put(identifier, adState);
        }
    }
    
    /**
     * Sets listener, replaces previously set listener. Must be called before loading can start.
     *
     * @param listener listener, required.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * Start loading queued ads. May only be called from main thread. Does not block.
     */
    public void startLoading() {
        Assertions.assertMainThread();

        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        } else if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        } else {
            mIsLoading = true;
            
            // Each handler first accepts an event only if its directory equals mContainerDir and
            // its identifier was queued. Events for other directories or other ads are ignored.
            mPersistentListener = new PersistentListener() {
                @Override
                public void onDownloadStarted(String identifier, File containerDir) {
                    boolean accepted = mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null;
                    if (accepted) {
                        Log.debug("onDownloadStarted " + identifier);
                        AdState adState = mAdStates.get(identifier);
                        adState.setState(AdState.State.DOWNLOADING);
                    }
                }
                
                @Override
                public void onDownloadProgress(String identifier, File containerDir, long bytesReceived, long bytesExpected) {
                    boolean accepted = mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null;
                    if (accepted) {
                        Log.debug("onDownloadProgress " + identifier + ": " + bytesReceived + "/" + bytesExpected);
                        AdState adState = mAdStates.get(identifier);
                        if (adState != null) {
                            adState.setDownloadedBytes(bytesReceived);
                            // The expected size comes from the first progress event that has a
                            // positive bytesExpected, and later events never overwrite it.
                            if (bytesExpected > 0 && adState.getExpectedSize() <= 0) {
                                adState.setExpectedSize(bytesExpected);
                            }
                        }
                        postOnDownloadProgressIfAllAdStatesAreKnown();
                    }
                }
                
                @Override
                public void onLocalCopyStarted(String identifier, File containerDir) {
                    boolean accepted = mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null;
                    if (accepted) {
                        Log.debug("onLocalCopyStarted " + identifier);
                        AdState adState = mAdStates.get(identifier);
                        adState.setState(AdState.State.LOCAL_COPYING);
                    }
                }
                
                @Override
                public void onLoadFailed(String identifier, File containerDir) {
                    boolean accepted = mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null;
                    if (accepted) {
                        Log.warn("onLoadFailed " + identifier);
                        AdState adState = mAdStates.get(identifier);
                        adState.setState(AdState.State.FAILED);
                        // Reporting the failure before checking for completion means that if the
                        // last outstanding ad fails, onFinished follows it directly.
                        postOnAdLoadFailed(identifier);
                        checkForCompletion();
                    }
                }
                
                @Override
                public void onLoadStarted(String identifier, File containerDir) {
                    boolean accepted = mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null;
                    if (accepted) {
                        AdState adState = mAdStates.get(identifier);

                        Log.info("onLoadStarted " + identifier + ", expected size " + (adState.getExpectedSize() / 1024) + " kB");

                        adState.setState(AdState.State.WAITING_DOWNLOAD_START);
                    }
                }
                
                @Override
                public void onLoaded(String identifier, File containerDir) {
                    boolean accepted = mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null;
                    if (accepted) {
                        Log.info("onLoaded " + identifier);
                        AdState adState = mAdStates.get(identifier);
                        adState.setState(AdState.State.LOADED);

                        // Setting the downloaded bytes to the expected size makes a loaded ad
                        // count in full in the totals. For example, a last progress of 1900 of
                        // 2000 bytes becomes 2000.
                        long expectedSize = adState.getExpectedSize();
                        if (expectedSize > 0) {
                            adState.setDownloadedBytes(expectedSize);
                        }

                        postOnAdLoaded(identifier);
                        checkForCompletion();
                    }
                }
            };
            
            InternalAccessor.addPersistentListenerInternal(mAdManager, mPersistentListener);
            
            // For each queued ad, either reports it as already present or starts an asynchronous
            // lookup of its info followed by a load.
            for (AdState adState : mAdStates.values()) {
                if (adState.getExpectedSize() > Integer.MAX_VALUE) {
                    Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + adState + "'.");
                }
                // An ad already present in the directory is marked LOADED and reported straight
                // away, with no AdManager download events.
                if (InternalAccessor.hasLoadedAdInternal(mAdManager, adState.getIdentifier(), mContainerDir)) {
                    adState.setState(AdState.State.LOADED);
                    postOnAdLoaded(adState.getIdentifier());
                } else {
                    // On success, loadAdInternal receives the ad's uuid and package URL, and the
                    // outcome then arrives through the persistent listener. On failure, the ad is
                    // marked FAILED here and completion is checked.
                    InternalAccessor.adInfoInternal(mAdManager, adState.getIdentifier(), result -> {
                        // Returns early once cancel has cleared mIsLoading, so no load starts
                        // after a cancel.
                        if (!mIsLoading) {
                            return Unit.INSTANCE;
                        }
                        if (result instanceof ResultCompat.Success) {
                            AdInfo adInfo = ((ResultCompat.Success<AdInfo>) result).getValue();
                            InternalAccessor.loadAdInternal(mAdManager, adInfo.getUuid(), adState.getIdentifier(), adInfo.getPackageUrl(), mContainerDir);
                        } else {
                            Throwable exception = ((ResultCompat.Failure<AdInfo>) result).getException();
                            Log.error(exception);
                            adState.setState(AdState.State.FAILED);
                            postOnAdLoadFailed(adState.getIdentifier());
                            checkForCompletion();
                        }
                        return Unit.INSTANCE;
                    });
                }
            }
            
            // Handles the case where no events will come. If every ad was already present, or none
            // were queued, isAllDone is true at once. With an empty map this reports progress 0/0
            // and onFinished(false) immediately.
            checkForCompletion();
        }
    }
    
    /**
     * Calls the listener synchronously on the thread that delivered the event. Does nothing once
     * cancel or invalidate has cleared the listener.
     */
    private void postOnAdLoadFailed(final String identifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(this, identifier);
        }
    }

    private void postOnAdLoaded(final String identifier) {
        if (mListener != null) {
            mListener.onAdLoaded(this, identifier);
        }
    }
    
    /**
     * Sums bytes over ads with a known expected size. For example, A is LOADED with 1000 of 1000,
     * B is DOWNLOADING with 300 of 2000, and C is FAILED with 500 expected. That gives
     * 1000+300+500 = 1800 of 3500.
     */
    private void postOnDownloadProgress() {
        long totalDownloaded = 0;
        long totalExpected = 0;
        for (AdState adState : mAdStates.values()) {
            AdState.State state = adState.getState();
            // Ads that are UNKNOWN or LOCAL_COPYING are left out of both totals, as are ads whose
            // expected size is still 0.
            if (state == AdState.State.LOADED || state == AdState.State.DOWNLOADING || state == AdState.State.WAITING_DOWNLOAD_START) {
                if (adState.getExpectedSize() > 0) {
                    totalDownloaded += adState.getDownloadedBytes();
                    totalExpected += adState.getExpectedSize();
                }
            } else if (state == AdState.State.FAILED) {
                // failed ads count as fully downloaded so progress can still reach the total
                if (adState.getExpectedSize() > 0) {
                    totalDownloaded += adState.getExpectedSize();
                    totalExpected += adState.getExpectedSize();
                }
            }
        }
        if (mListener != null) {
            mListener.onDownloadProgress(this, totalDownloaded, totalExpected);
        }
    }
    
    /**
     * Progress is reported only after every ad has left UNKNOWN, that is, after each ad has had at
     * least one state event or a synchronous result.
     */
    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        boolean anyUnknown = false;
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.UNKNOWN) {
                anyUnknown = true;
                break;
            }
        }
        if (!anyUnknown) {
            postOnDownloadProgress();
        }
    }
    
    /**
     * hasFailed is true if at least one ad ended FAILED, even when the others loaded.
     */
    private void postOnFinished() {
        boolean hasFailed = false;
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.FAILED) {
                hasFailed = true;
                break;
            }
        }
        if (mListener != null) {
            mListener.onFinished(this, hasFailed);
        }
    }
    
    private void checkForCompletion() {
        if (isAllDone()) {
            postOnDownloadProgress();
            postOnFinished();
        }
    }
    
    /**
     * Returns true when every ad is LOADED or FAILED. This is also true for an empty map.
     */
    private boolean isAllDone() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.LOADED || adState.getState() == AdState.State.FAILED) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    /**
     * A mutable record for one queued ad: its identifier, current State, bytes downloaded so far
     * and expected size (0 while unknown).
     */
    public static class AdState {
        private String mIdentifier;
        private State mState;
        private long mDownloadedBytes;
        private long mExpectedSize;
        
        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }
        
        public long getExpectedSize() {
            return mExpectedSize;
        }
        
        public String getIdentifier() {
            return mIdentifier;
        }
        
        public State getState() {
            return mState;
        }
        
        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }
        
        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }
        
        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }
        
        public void setState(State state) {
            mState = state;
        }
        
        @Override @SuppressWarnings("StringBuilderReplaceableByString")
        public String toString() {
            final StringBuilder sb = new StringBuilder("AdInfo@");
            // The identity hash tells apart AdState instances that share the same identifier.
            sb.append(Integer.toHexString(super.hashCode()));
            sb.append("{ identifier='").append(mIdentifier).append('\'');
            sb.append(", size=").append(mExpectedSize);
            sb.append(", state=").append(mState);
            sb.append(" }");
            return sb.toString();
        }

        /**
         * onLoadStarted sets WAITING_DOWNLOAD_START, onDownloadStarted sets DOWNLOADING and
         * onLocalCopyStarted sets LOCAL_COPYING. onLoaded, onLoadFailed or an adInfo failure end
         * an ad in LOADED or FAILED.
         */
        public enum State {
            UNKNOWN,
            LOCAL_COPYING,
            WAITING_DOWNLOAD_START,
            DOWNLOADING,
            LOADED,
            FAILED,
        }
    }
}
