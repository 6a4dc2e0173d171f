/*
 * Tries each candidate path in order on the file-system executor and copies the first existing
 * regular file to the destination path. On a copy it posts a success callback to the callback
 * queue; otherwise it posts a start of the fallback download with the same listener. Cancelling
 * stops the scan before the next candidate and also cancels the fallback.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

// Checks for a manifest in a potential list of known locations, and only downloads a manifest file
// if the disk check fails.
public class DiskCheckingManifestDownload implements IFileDownload {

	private final List<String> mPotentialPaths;
	private final String mDestinationPath;
	private final IFileDownload mFallbackDownload;
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;
	/**
	 * Set by cancel and read between candidates on the file-system thread.
	 */
	private boolean mIsCancelled = false;

	public DiskCheckingManifestDownload(List<String> potentialPaths, String destinationPath, IFileDownload fallbackDownload, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
		mPotentialPaths = potentialPaths;
		mDestinationPath = destinationPath;
		mFallbackDownload = fallbackDownload;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	private boolean findAndCopyFile() {
		for (final String potentialPath : mPotentialPaths) {
			if (mIsCancelled) {
				return false;
			}
			File file = new File(potentialPath);
			// A candidate that exists but fails to copy does not end the scan; the loop moves on
			// to the next path.
			if (file.exists() && !file.isDirectory() && Helpers.copyFile(new File(potentialPath), new File(mDestinationPath))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void cancel() {
		mIsCancelled = true;
		mFallbackDownload.cancel();
	}

	@Override
	public void start(final FileDownloadListener listener) {
		mFileSystemExecutor.execute(() -> {
			boolean foundFile = findAndCopyFile();

			if (foundFile) {
				// No network request is made on this path, so the listener gets status code 0.
				mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(DiskCheckingManifestDownload.this, mDestinationPath, 0));
			} else {
				mCallbackQueue.post(() -> {
					// The fallback gets the caller's listener directly, so its callbacks reach
					// that listener without passing through this object.
					mFallbackDownload.start(listener);
				});
			}
		});
	}

}
