package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.reader.TarKeyStore;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Holds the shared ad manager, download queue, file system executor and key store, and passes the
 * same instances to every IssueLoadContext it creates.
 */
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

    public IssueLoadContext createIssueLoadContext(String categoryServiceIdentifier, URL bootstrapURL, long onlineBootstrapSize, int onlineBootstrapVersion, boolean onlineBootstrapUseIfModifiedSince, URL offlineExportURL, long onlineOfflineExportSize, int onlineOfflineExportVersion, boolean onlineOfflineExportUseIfModifiedSince, File bootstrapDirectory, File tempDirectory, File permanentDirectory, File onlineDirectory, File offlineDirectory, File temporaryDirectory, CommonBitmapManagerInfoLoadListener listener) {
        // Any exception from construction is logged and turned into null, so callers must check
        // for null.
        try {
            return new IssueLoadContext(mAdManager, categoryServiceIdentifier, bootstrapURL, onlineBootstrapSize, onlineBootstrapVersion, onlineBootstrapUseIfModifiedSince, offlineExportURL, onlineOfflineExportSize, onlineOfflineExportVersion, onlineOfflineExportUseIfModifiedSince, bootstrapDirectory, tempDirectory, permanentDirectory, onlineDirectory, offlineDirectory, temporaryDirectory, mDownloadQueue, mFileSystemExecutor, listener, mTarKeyStore);
        } catch(Exception exception) {
            Log.error(exception);
            return null;
        }
    }

}
