package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.util.concurrent.Executor;

/**
 * Makes downloads that first copy the file from where the registry says another folder holds it,
 * and download it with the wrapped factory's download only when none of those copies exists.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {

	private final IManifestFileDownloadFactory mFileDownloadFactory;
	private final ManifestRegistry mRegistry;
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;

	public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory fileDownloadFactory, ManifestRegistry registry, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
		mFileDownloadFactory = fileDownloadFactory;
		mRegistry = registry;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	@Override
	public IFileDownload getFileDownload(String fileUrl, String fileName, long fileSize, String destinationPath, boolean allowRetry) {
		IFileDownload fallbackDownload = mFileDownloadFactory.getFileDownload(fileUrl, fileName, fileSize, destinationPath, allowRetry);
		return new DiskCheckingManifestDownload(mRegistry.pathsForFile(fileName, fileSize), destinationPath, fallbackDownload, mFileSystemExecutor, mCallbackQueue);
	}

}
