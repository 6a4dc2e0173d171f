package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.IssueXMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns a downloaded archive and the issue metadata into an issue ready for reading. On its own
 * thread it parses the metadata XML, opens the archive through a TarIndex (with the issue's key
 * and IV when the archive is encrypted) and writes the issue's JSON to the partial issue file;
 * the issue can then be opened. The issue's ads are loaded next, into the ads container, and
 * processing succeeds once they have all been tried. Listener calls come on the main thread.
 */
public class IssueProcessor {

    public interface Listener {
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e);

        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress);

        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long downloadedBytes, long expectedBytes);

        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);

        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);

        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] partialIssueData, boolean isLastPartialIssue);
    }

    private final AdManager mAdManager;
    private final File mMetadataXMLPath;
    private final File mPartialIssueJSONPath;
    private final File mExtractionDirectory;
    private final File mAdsContainerDir;
    private final File mTarFile;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private Listener mListener;
    private boolean mBegunProcessing;
    private volatile boolean mCancelled;
    private AdLoader mAdLoader;

    public IssueProcessor(AdManager adManager, File metadataXMLPath, File partialIssueJSONPath, File extractionDirectory, File adsContainerDir, File tarFile, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mAdManager = adManager;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mTarFile = tarFile;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean hasBegunProcessing() {
        return mBegunProcessing;
    }

    /**
     * Starts once; key and iv are the archive's hex key and IV, or null for a plain archive.
     */
    public void beginProcessing(final String key, final String iv) {
        Assertions.assertTrue(!mBegunProcessing);
        mBegunProcessing = true;
        mExecutor.execute(() -> {
            final Issue issue;
            final byte[] issueData;
            try {
                issue = readIssue();
                issue.setAdsContainerPath(mAdsContainerDir);
                issue.setIssueFileSource(createIssueFileSource(key, iv));
                issueData = issue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8);
                if (!Helpers.saveBytesToDisk(mPartialIssueJSONPath, issueData)) {
                    throw new Exception("Could not write partial issue '" + mPartialIssueJSONPath + "'");
                }
            } catch (Exception e) {
                Log.error("Processing issue failed", e);
                postOnMain(() -> mListener.onIssueProcessorFailure(this, e));
                return;
            }
            postOnMain(() -> {
                if (issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                }
                mListener.onIssueProcessorProcessingProgress(this, 1.0f);
                mListener.onIssueReadyToBeOpened(this, issue);
                loadAds(issue, issueData);
            });
        });
        ((ExecutorService) mExecutor).shutdown();
    }

    private Issue readIssue() throws Exception {
        if (mMetadataXMLPath == null || !mMetadataXMLPath.exists()) {
            throw new Exception("Issue metadata '" + mMetadataXMLPath + "' is missing");
        }
        Issue issue = new IssueXMLParser().parse(new FileInputStream(mMetadataXMLPath));
        if (issue == null) {
            throw new Exception("Issue metadata '" + mMetadataXMLPath + "' could not be parsed");
        }
        return issue;
    }

    /**
     * Files are read from the archive when it is there, else from the extraction directory.
     */
    private IssueFileSource createIssueFileSource(String key, String iv) throws Exception {
        if (mTarFile != null && mTarFile.exists()) {
            return new IssueFileSource(mTarFile.getParentFile(), TarIndex.Companion.create(mTarFile, key, iv));
        }
        if (mExtractionDirectory != null && mExtractionDirectory.exists()) {
            return new IssueFileSource(mExtractionDirectory);
        }
        throw new Exception("Neither archive '" + mTarFile + "' nor contents '" + mExtractionDirectory + "' exist");
    }

    /**
     * Without an ad manager or ads, ad loading is done at once. An ad that fails to load does not
     * fail the issue; it is only left out of it.
     */
    private void loadAds(final Issue issue, final byte[] issueData) {
        if (mCancelled) {
            return;
        }
        if (mAdManager == null || issue.getAdIdentifiers().isEmpty()) {
            finish(issue, issueData);
            return;
        }
        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        for (String identifier : issue.getAdIdentifiers()) {
            mAdLoader.queueAd(identifier);
        }
        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onDownloadProgress(AdLoader adLoader, long downloadedBytes, long expectedBytes) {
                if (!mCancelled) {
                    mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, downloadedBytes, expectedBytes);
                }
            }

            @Override
            public void onAdLoaded(AdLoader adLoader, String identifier) {
            }

            @Override
            public void onAdLoadFailed(AdLoader adLoader, String identifier) {
                Log.warn("Ad '" + identifier + "' of issue '" + issue.getID() + "' failed to load.");
            }

            @Override
            public void onFinished(AdLoader adLoader, boolean hasFailed) {
                adLoader.invalidate();
                mAdLoader = null;
                if (!mCancelled) {
                    finish(issue, issueData);
                }
            }
        });
        mAdLoader.startLoading();
    }

    private void finish(Issue issue, byte[] issueData) {
        mListener.onIssueProcessorAdDownloadFinish(this);
        if (!mCancelled) {
            mListener.onIssueProcessorSuccess(this, issue, issueData, true);
        }
    }

    private void postOnMain(Runnable runnable) {
        mMainThreadHandler.post(() -> {
            if (!mCancelled && mListener != null) {
                runnable.run();
            }
        });
    }

    /**
     * No listener call follows a cancel. Ads still loading are cancelled with it.
     */
    public void cancel() {
        mCancelled = true;
        if (mAdLoader != null) {
            mAdLoader.cancel();
            mAdLoader = null;
        }
    }
}
