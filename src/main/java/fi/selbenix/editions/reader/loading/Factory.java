/*
 * Holds the shared AdManager, download queue, file system executor and TarKeyStore, and builds
 * IssueLoadContext instances by combining them with each issue's URLs, sizes, versions and paths.
 * Any exception from the IssueLoadContext constructor is logged and turned into a null return, so
 * callers must check for null.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.reader.TarKeyStore;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class Factory {

    private IUrlDownloadQueue mDownloadQueue;

    private Executor mFileSystemExecutor;

    private AdManager mAdManager;

    private final TarKeyStore mTarKeyStore;

    public Factory(AdManager adManager, IUrlDownloadQueue downloadQueue, Executor fsExecutor, TarKeyStore tarKeyStore) {
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fsExecutor;
        mTarKeyStore = tarKeyStore;
    }

    public IssueLoadContext createIssueLoadContext(String issueID, URL archiveURL, long archiveDownloadSize, int archiveVersion, boolean archiveDataNeedsProcessing, URL metaDownloadURL, long metaDownloadSize, int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath, File partialIssueJSONPath, File downloadDestinationDirectory, File extractionDirectory, File adsContainerDir, File tarFile, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        // Catching every Exception means a failed construction never propagates. The caller only
        // sees null and the error in the log.
        try {
            return new IssueLoadContext(mAdManager, issueID, archiveURL, archiveDownloadSize, archiveVersion, archiveDataNeedsProcessing, metaDownloadURL, metaDownloadSize, metadataVersion, metadataNeedsProcessing, metadataXMLPath, partialIssueJSONPath, downloadDestinationDirectory, extractionDirectory, adsContainerDir, tarFile, mDownloadQueue, mFileSystemExecutor, commonBitmapManagerInfoLoadListener, mTarKeyStore);
        } catch(Exception exception) {
            Log.error(exception);
            return null;
        }
    }

}
