/*
 * Holds the reader's single process-wide instance, which checks network permissions, records the
 * display sizes for every issue and builds the shared loading machinery: a factory, a download
 * queue and a single-thread file executor. configureInstance must run before getInstance, which
 * otherwise throws. Library issues are either built at once on the calling thread or loaded on the
 * file executor, with the outcome posted back to the main thread. The instance also keeps a
 * registry of presentation infos keyed by random UUID strings. Each info wraps an issue view model
 * and passes analytics events on to client listeners, adding error-reporting breadcrumbs along the
 * way.
 */
package fi.selbenix.editions.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;
import fi.selbenix.editions.reader.editions.CrosswordsConfig;
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.editions.reader.loading.Factory;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.view.DisplayEnvironment;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycleListener;
import fi.selbenix.editions.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditionsReader {

    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String ACTION_CLOSE_EDITION = "close_edition";
    public static final String EXTRA_UUIDS_TO_CLOSE = "uuids_to_close";
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";
    public static final String EDITIONS_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";

    /**
     * Set once by configureInstance and cleared by invalidateInstance; getInstance throws while it
     * is null.
     */
    private static EditionsReader INSTANCE;
    /**
     * Static and separate from INSTANCE, so the store survives invalidateInstance and is shared by
     * every reader instance.
     */
    private static KeyValueStore mKeyValueStore;
    /**
     * In practice the single-thread executor from configureInstance, shared with the Factory and
     * every LibraryIssue, so file work and metadata loads run one at a time in submission order.
     */
    private final Executor mFileSystemExecutor;
    private final Factory mFactory;
    private final AdManager mAdManager;
    /**
     * Keys are the UUID strings that insertNewPresentationInfo generates.
     */
    private final HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;
    private final TarKeyStore mTarKeyStore;
    private BookmarksGateway mBookmarksGateway;
    /**
     * Replaced only through setEditionsReaderConfiguration; issues created earlier keep the
     * reference passed to their constructor.
     */
    private EditionsReaderConfiguration mEditionsReaderConfiguration;

    /**
     * Must run on the main thread. If either permission check fails, it throws before
     * Issue.configure runs, so no state is set up and INSTANCE stays null.
     */
    private EditionsReader(AdManager adManager, Executor fileSystemExecutor, Display display, Context context, UrlDownloadFactory urlDownloadFactory, TarKeyStore tarKeyStore) {
        System.out.println("Editions version 202602025");

        Assertions.assertMainThread();

        // Default used until a caller supplies its own configuration.
        mEditionsReaderConfiguration = new EditionsReaderConfiguration(new CrosswordsConfig(false, null), false, false);

        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Editions Reader requires permission '" + Manifest.permission.INTERNET + "'.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Editions Reader requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }



        // Sizes for both orientations are computed once and handed statically to Issue, so every
        // issue shares this display environment.
        final DisplayResolution displayResolution = new DisplayResolution(display, context);
        final DisplayEnvironment displayEnvironment = new DisplayEnvironment(displayResolution.portraitScreenWidth,
                displayResolution.portraitScreenHeight, displayResolution.landscapeScreenWidth, displayResolution.landscapeScreenHeight);

        Issue.configure(displayEnvironment);

        mAdManager = adManager;
        InternalAccessor.setUsesSlotAdsInternal(adManager);
        mFileSystemExecutor = fileSystemExecutor;
        // The URL download factory comes from configureInstance, which takes it from the ad
        // manager's app-data networking.
        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.editions.downloadQueue", context, urlDownloadFactory);
        mFactory = new Factory(adManager, downloadQueue, fileSystemExecutor, tarKeyStore);
        mIssuePresentationInfoMap = new HashMap<>();
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Only the first call builds an instance. Later calls ignore their arguments and just leave a
     * breadcrumb. After invalidateInstance, the next call builds a fresh instance with a new
     * executor and a new key store.
     */
    public static void configureInstance(AdManager adManager, Display display, Context context) {
        if (INSTANCE == null) {
            final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            final AppdataNetworking appdataNetworking = AdsPrivateApi.getAppdataNetworking(adManager);

            final TarKeyStore tarKeyStore = TarKeyStore.Companion.invoke(context);
            INSTANCE = new EditionsReader(adManager, singleThreadExecutor, display, context, appdataNetworking, tarKeyStore);
        } else {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Editions Reader instance already configured");
        }
    }

    /**
     * Synchronized so concurrent first calls create only one store. The context is read only on
     * that first call.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(Context context) {
        if (mKeyValueStore == null) {
            File file = getGlobalParametersStoreFile(context);
            mKeyValueStore = new KeyValueStore(file, Executors.newSingleThreadExecutor(), new NormalClock());
        }
        return mKeyValueStore;
    }

    /**
     * The file lives in the app cache directory, which Android may clear, so stored values are not
     * permanent.
     */
    private static File getGlobalParametersStoreFile(Context context) {
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, "maggio-globalparameters.json");
    }

    public static EditionsReader getInstance() {
        EditionsReader instance = INSTANCE;
        if (instance == null) {
            throw new IllegalStateException("Instance not configured");
        }
        return instance;
    }

    /**
     * Drops only the static reference; code already holding the old instance keeps using it.
     */
    public static void invalidateInstance() {
        INSTANCE = null;
    }



    /**
     * An empty ID throws IllegalArgumentException. Unlike loadLibraryIssue, this builds the issue
     * on the calling thread and does not load its metadata.
     */
    public LibraryIssue createLibraryIssue(String issueID, File basePath) {
        if (issueID.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        } else {
            IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
            return new LibraryIssue(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor, renderingLifecycle, mEditionsReaderConfiguration, mTarKeyStore);
        }
    }

    /**
     * The base path is read before invalidate, and the directory is removed only after
     * willBeDeleted and invalidate, so the issue is notified before its files go. A null path
     * skips deletion, and deletion runs on the calling thread.
     */
    public void deleteLibraryIssue(LibraryIssue libraryIssue) {
        libraryIssue.willBeDeleted();
        File basePath = libraryIssue.getBasePath();
        libraryIssue.invalidate();
        if (basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    /**
     * Clearing the client listeners stops delivery even through a facade that is still held
     * elsewhere; an unknown identifier is a no-op.
     */
    public void deletePresentationInfo(String identifier) {
        IssuePresentationInfo removed = mIssuePresentationInfoMap.remove(identifier);
        if (removed != null) {
            removed.removeAnalyticsListeners();
        }
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    public BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }

    public EditionsReaderConfiguration getEditionsReaderConfiguration() {
        return mEditionsReaderConfiguration;
    }

    /**
     * Returns null for an unknown identifier after logging an error, so callers must handle null.
     */
    public IssuePresentationInfo getPresentationInfo(String identifier) {
        IssuePresentationInfo info = mIssuePresentationInfoMap.get(identifier);
        if (info == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return info;
    }

    /**
     * Assigns a new random UUID string, stores the info under it and returns it. An info that
     * already has an identifier is rejected, so it cannot be registered twice.
     */
    public String insertNewPresentationInfo(IssuePresentationInfo presentationInfo) {
        if (presentationInfo.getIdentifier() == null) {
            String identifier = UUID.randomUUID().toString();
            presentationInfo.setIdentifier(identifier);
            mIssuePresentationInfoMap.put(identifier, presentationInfo);
            return identifier;
        } else {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }
    }

    /**
     * Building the issue and calling loadMetadata run on the file executor. A non-null exception
     * from loadMetadata counts as failure. The result is posted to the main looper, so listener
     * callbacks always run on the main thread.
     */
    public void loadLibraryIssue(String issueID, File basePath, LibraryIssueAdditionListener listener) {
        mFileSystemExecutor.execute(() -> {
            IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
            LibraryIssue libraryIssue = new LibraryIssue(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor, renderingLifecycle, mEditionsReaderConfiguration, mTarKeyStore);
            Exception exception = libraryIssue.loadMetadata();
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                Assertions.assertMainThread();
                if (exception == null) {
                    listener.onLoadedLibraryIssue(this, libraryIssue, basePath);
                } else {
                    // On failure the issue is cancelled, notified and invalidated before the
                    // listener is told. The listener receives only the ID and exception, never the
                    // failed LibraryIssue.
                    libraryIssue.cancel();
                    libraryIssue.willBeDeleted();
                    libraryIssue.invalidate();
                    listener.onFailedLoadingLibraryIssue(this, issueID, basePath, exception);
                }
            });
        });
    }



    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    public void setEditionsReaderConfiguration(EditionsReaderConfiguration editionsReaderConfiguration) {
        mEditionsReaderConfiguration = editionsReaderConfiguration;
    }

    /**
     * Both callbacks are invoked from a handler on the main looper in loadLibraryIssue.
     */
    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(EditionsReader editionsReader, LibraryIssue libraryIssue, File basePath);
        void onFailedLoadingLibraryIssue(EditionsReader editionsReader, String issueID, File basePath, Exception exception);
    }

    /**
     * Pairs an issue view model with its rendering listener and product tag. The identifier stays
     * null until insertNewPresentationInfo assigns one.
     */
    public static class IssuePresentationInfo {
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        private final IssueViewModel mIssue;
        private final IssueRenderingLifecycleListener mRenderingLifecycleListener;
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        private AnalyticsListener mAnalyticsListenerFacade;
        private String mIdentifier;
        private String mProductTag;

        public IssuePresentationInfo(IssueViewModel issue, IssueRenderingLifecycleListener renderingLifecycleListener) {
            mIssue = issue;
            mRenderingLifecycleListener = renderingLifecycleListener;

            // Values are read at call time from mIssue and mProductTag, so a product tag set later
            // shows up in analytics.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }
            };
        }

        public void addAnalyticsListener(AnalyticsListener analyticsListener) {
            mClientAnalyticsListeners.add(analyticsListener);
        }

        /**
         * Built once and cached. Each callback loops over the client list as it is at the moment
         * of the event, so listeners added after this call still get later events, in the order
         * they were added.
         */
        public AnalyticsListener getAnalyticsListener() {
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {

                    @Override
                    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition closed TOC, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onClosedTOC(analyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onDidReadSpread(AnalyticsInfo analyticsInfo, String heatmap) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            // Clients receive this info's own mAnalyticsInfo rather than the
                            // argument; this event adds no breadcrumb.
                            listener.onDidReadSpread(mAnalyticsInfo, heatmap);
                        }
                    }

                    @Override
                    public void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, final int pageIndex, final int contentPageIndex, String pageTitle, String pageCategory, String pageAnalyticsId, String orientation) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition started filling crossword " + contentPageIndex + ", issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onDidStartFillingCrossword(mAnalyticsInfo, pageIndex, contentPageIndex, pageTitle, pageCategory, pageAnalyticsId, orientation);
                        }
                    }

                    @Override
                    public void onDidStartReading(AnalyticsInfo analyticsInfo) {
                        // No breadcrumb for the reading start; clients get this info's own
                        // analytics info.
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onDidStartReading(mAnalyticsInfo);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition destroyed reader, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }

                    @Override
                    public void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition clicked link, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onLinkClicked(mAnalyticsInfo, pageGuid, url);
                        }
                    }

                    @Override
                    public void onNavigatedToPage(Activity activity, AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex, int pageCount, String pageGuid, String pageTitle, String pageCategory, String pageAnalyticsId, String gesture, String orientation) {
                        // The breadcrumb records the content page index and the issue's page
                        // count, alongside title and tag.
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition navigated to page " + contentPageIndex + ", issue page count: " + pageCount + ", issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToPage(activity, mAnalyticsInfo, pageIndex, contentPageIndex, pageCount, pageGuid, pageTitle, pageCategory, pageAnalyticsId, gesture, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition opened thumbnail grid, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToThumbnailGrid(mAnalyticsInfo, gesture, orientation);
                        }
                    }

                    @Override
                    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition opened TOC, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onOpenedTOC(analyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition rotated, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                };
            }
            return mAnalyticsListenerFacade;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public IssueViewModel getIssue() {
            return mIssue;
        }

        public String getProductTag() {
            return mProductTag;
        }

        public IssueRenderingLifecycleListener getRenderingLifecycleListener() {
            return mRenderingLifecycleListener;
        }

        /**
         * The cached facade stays in place and simply has no one left to forward to.
         */
        public void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public void setProductTag(String productTag) {
            mProductTag = productTag;
        }
    }
}
