/*
 * Downloads manifests and the files they list into destination folders, and keeps a registry of
 * manifests in Registry.store under the base directory. Each download is a Download built from a
 * ManifestProvider and a DownloadSession. File downloads pass through a chain of factories built
 * once at construction: deduplication, then disk checking against the registry, then resumable
 * manifest file downloads over the basic file download factory. Every started download holds a
 * UUID token, and when the last token is removed, a delayed cleanup empties the temp and partial
 * folders if no new download has begun meanwhile. Filesystem work runs on mFileSystemExecutor and
 * callbacks run on mCallbackQueue.
 */
package fi.selbenix.common.richiefetch;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.common.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.Download;
import fi.selbenix.common.richiefetch.download.DownloadSession;
import fi.selbenix.common.richiefetch.download.FileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.common.richiefetch.download.ManifestDownload;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.common.richiefetch.download.ManifestProvider;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Fetch {

	private final RunnableQueue mCallbackQueue;
	private final RunnableQueue mBackgroundQueue;
	private final RunnableQueue mCleanUpQueue;
	private final Executor mFileSystemExecutor;
	private IFileDownloadFactory mFileDownloadFactory;
	private ManifestRegistry mRegistry;
	private final AppdataNetworking mAppdataNetworking;
	private IManifestFileDownloadFactory mDeduplicationDownloader;
	private final File mBaseDir;
	private final File mTempDir;
	private File mDownloadedFilesDir;
	private File mPartialDownloadDir;
	/**
	 * Tokens of downloads that were started and have not completed; an empty list means nothing is
	 * running, which gates the folder cleanup.
	 */
	private final List<UUID> mDownloadTokens = new ArrayList<>();

	public Fetch(File baseDir,
				 File tempDir,
				 AppdataNetworking appdataNetworking,
				 Executor fileSystemExecutor,
				 RunnableQueue callbackQueue,
				 RunnableQueue backgroundQueue,
				 RunnableQueue cleanUpQueue,
				 IFileDownloadFactory fileDownloadFactory) {
		mBaseDir = baseDir;
		mTempDir = tempDir;
		// Must come after the mBaseDir assignment, because the registry store and its relative
		// paths are built from it.
		initRegistry();
		mAppdataNetworking = appdataNetworking;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
		mBackgroundQueue = backgroundQueue;
		mCleanUpQueue = cleanUpQueue;
		mFileDownloadFactory = fileDownloadFactory;

		// initFolders must run before initDownloaders, which reads mDownloadedFilesDir and would
		// fail on a null folder.
		initFolders();
		initDownloaders();
	}

	public Fetch(File baseDir,
				 File tempDir,
				 AppdataNetworking appdataNetworking) {
		mBaseDir = baseDir;
		mTempDir = tempDir;
		initRegistry();
		mAppdataNetworking = appdataNetworking;
		mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
		// Each queue gets its own RunnableHandlerQueue. mFileDownloadFactory stays null in this
		// constructor, so getFileDownloadFactory builds a FileDownloadFactory from
		// mAppdataNetworking and mBackgroundQueue.
		mCallbackQueue = new RunnableHandlerQueue().newQueue();
		mBackgroundQueue = new RunnableHandlerQueue().newQueue();
		mCleanUpQueue = new RunnableHandlerQueue().newQueue();
		initFolders();
		initDownloaders();
	}

	/**
	 * Deletes each child of the folder, recursing into directories through
	 * Helpers.deleteDirectory, and keeps the folder itself. A failed deletion is logged and the
	 * loop goes on; a path that is not a directory is left alone.
	 */
	private static void deleteFolderContent(File folder) {
		if(folder.isDirectory()) {
			for(File f : folder.listFiles()) {
				boolean didDelete = f.isDirectory() ? Helpers.deleteDirectory(f) : f.delete();
				if(!didDelete) {
					Log.error("error deleting : " + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns the injected factory, or a new FileDownloadFactory on every call when none was
	 * injected.
	 */
	private IFileDownloadFactory getFileDownloadFactory() {
		return mFileDownloadFactory != null ? mFileDownloadFactory :
			new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
	}

	private void initDownloaders() {
		IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();

		// Innermost step: a ManifestFileDownload whose resumption file is named after the expected
		// file name in the partial download folder, so a later attempt at the same file uses the
		// same path. The network download is created lazily through downloadFactory.
		IManifestFileDownloadFactory downloadForManifestFactory = (fileUrl, expectedFileName, fileAssetId, destinationPath, allowRetry) -> {
			ManifestFileDownload.DownloadFactory downloadFactory = () -> fileDownloadFactory.getFileDownload(fileUrl, destinationPath, allowRetry);
			File resumptionFile = new File(mPartialDownloadDir, expectedFileName);
			return new ManifestFileDownload(destinationPath, resumptionFile.getAbsolutePath(), fileAssetId, downloadFactory, mFileSystemExecutor, mCallbackQueue);
		};

		// Wraps the per-file factory with checks against the registry, and the deduplication layer
		// on top of it works against the DownloadedFiles folder.
		DiskCheckingFileDownloadFactory diskCheckingFileDownloadFactory = new DiskCheckingFileDownloadFactory(downloadForManifestFactory, mRegistry, mFileSystemExecutor, mCallbackQueue);

		DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(diskCheckingFileDownloadFactory, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);

		// Outermost factory, used by every DownloadSession: each call gets a fresh UUID-named
		// resumption file in the temp folder, unlike the name-based one in the partial folder.
		mDeduplicationDownloader = (fileUrl, fileName, fileAssetId, destinationPath, allowRetry) -> {
			ManifestFileDownload.DownloadFactory factory = () -> deduplicationDownloader.getFileDownload(fileUrl, fileName, fileAssetId, destinationPath, allowRetry);

			File resumptionFile = new File(mTempDir, UUID.randomUUID().toString());
			return new ManifestFileDownload(destinationPath, resumptionFile.getAbsolutePath(), fileAssetId, factory, mFileSystemExecutor, mCallbackQueue);
		};
	}

	private void initFolders() {
		mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
		mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
	}

	private void initRegistry() {
		AtomicFileDataStore dataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
		RelativePathFactory relativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());

		mRegistry = new ManifestRegistry(dataStore, relativePathFactory);
	}

	/**
	 * Runs on the filesystem executor and empties only the temp and partial folders;
	 * DownloadedFiles is kept.
	 */
	private void deleteDownloadFolders() {
		mFileSystemExecutor.execute(() -> {
			deleteFolderContent(mTempDir);
			deleteFolderContent(mPartialDownloadDir);
		});
	}

	/**
	 * Runs from each Download's completion callback with that download's token.
	 */
	private void onCompleteDownload(UUID token) {
		mDownloadTokens.remove(token);

		if(mDownloadTokens.isEmpty()) {
			// When the last running download finishes, a cleanup is scheduled with a delay of 10 *
			// 1000 * 60 = 600000. The list is checked again when the cleanup runs, because a
			// download started during the wait adds a token and must keep its temp and partial
			// files.
			mCleanUpQueue.postDelayed(10 * 1000 * 60, () -> {
				if(mDownloadTokens.isEmpty()) {
					deleteDownloadFoldersFrom(this);
				}
			});
		}
	}

	/**
	 * The token is added before start, so the completion callback that removes it always finds it,
	 * even if the download finishes during start.
	 */
	private Download startDownload(ManifestProvider provider, String destinationPath, Download.DownloadDelegate delegate, boolean allowRetry) {
		DownloadSession downloadSession = new DownloadSession(mDeduplicationDownloader, destinationPath, allowRetry);
		UUID token = UUID.randomUUID();
		mDownloadTokens.add(token);
		Download download = new Download(provider, downloadSession, () -> onCompleteDownload(token));
		download.start(delegate);
		return download;
	}

	/**
	 * Same as the overload below, with allowRetry false.
	 */
	public Download startDownloadingManifest(Manifest manifest, String destinationFolderPath, Download.DownloadDelegate delegate) {
		return startDownloadingManifest(manifest, destinationFolderPath, delegate, false);
	}

	public Download startDownloadingManifest(Manifest manifest, String destinationFolderPath, Download.DownloadDelegate delegate, boolean allowRetry) {
		// The manifest is already in memory, so start only registers it as ephemeral for the
		// destination and reports it complete at once. If cancel comes before start, start returns
		// without calling completion.
		ManifestProvider manifestProvider = new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
			private boolean mCancelled;

			@Override
			public void start(ManifestProvider.Completion completion) {
				if(mCancelled) return;

				mRegistry.registerEphemeralManifest(manifest, destinationFolderPath);
				completion.onComplete(manifest, true);
			}

			@Override
			public void cancel() {
				mCancelled = true;
			}
		});

		return startDownload(manifestProvider, destinationFolderPath, delegate, allowRetry);
	}

	/**
	 * Same as the overload below, with allowRetry false.
	 */
	public Download startDownloadingManifest(String manifestPath, String manifestTempResumptionPath, String destinationFolderPath, Download.DownloadDelegate delegate) {
		return startDownloadingManifest(manifestPath, manifestTempResumptionPath, destinationFolderPath, delegate, false);
	}

	public Download startDownloadingManifest(String manifestPath, String manifestTempResumptionPath, String destinationFolderPath, Download.DownloadDelegate delegate, boolean allowRetry) {
		// The manifest file is fetched into a fresh UUID-named file in the temp folder; a null
		// from the factory makes this method return null without starting a download or adding a
		// token.
		IFileDownload manifestDownload = getFileDownloadFactory().getFileDownload(manifestPath, new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), allowRetry);
		if(manifestDownload == null) {
			return null;
		}

		ManifestDownload download = new ManifestDownload(manifestDownload, manifestPath, manifestTempResumptionPath, mFileSystemExecutor, mCallbackQueue);
		ManifestProvider manifestProvider = new ManifestProvider() {
			@Override
			public void start(Completion completion) {
				// Only a complete manifest is registered, from manifestTempResumptionPath;
				// incomplete results are still passed to completion with isComplete false.
				download.start((manifest, isComplete) -> {
					if(isComplete) {
						mRegistry.registerManifestFromPath(manifestTempResumptionPath, destinationFolderPath);
					}

					completion.onComplete(manifest, isComplete);
				});
			}

			@Override
			public void cancel() {
				download.cancel();
			}
		};

		return startDownload(manifestProvider, destinationFolderPath, delegate, allowRetry);
	}

	/**
	 * Static entry point used by the delayed cleanup in onCompleteDownload and by
	 * Fetch$$ExternalSyntheticLambda5 when its $r8$classId is 0.
	 */
	static void deleteDownloadFoldersFrom(Fetch richieFetch) {
		richieFetch.deleteDownloadFolders();
	}

}
