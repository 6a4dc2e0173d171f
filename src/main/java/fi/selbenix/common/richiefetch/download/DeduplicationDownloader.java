/*
 * Each caller's DeduplicatedDownload joins the SharedDownload registered under its file name, and
 * only the first to join starts the wrapped factory's download. The SharedDownload listens to that
 * one download and passes each event on to a snapshot of the callers waiting at that moment. The
 * map and every waiting list change only under the map's lock, and each snapshot is read under it
 * too. The shared download takes the URL, size and retry flag of the caller that created it; later
 * callers with the same name share it whatever URL they give.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Downloads a file of a given name once, however many downloads ask for it at the same time. The
 * shared download goes to downloadedFilesPath/name; when it succeeds, every download but the last
 * gets a copy at its own destination path and the last gets the shared file itself (which its
 * caller moves away). A download cancelled before the end leaves the others running; the shared
 * download stops when no download waits for it.
 */
public class DeduplicationDownloader implements IManifestFileDownloadFactory {

	private final IManifestFileDownloadFactory mFileDownloadFactory;
	private final String mDownloadedFilesPath;
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;
	/**
	 * The running shared downloads by file name. Also the lock of every shared download's state.
	 */
	private final Map<String, SharedDownload> mSharedDownloads = new HashMap<>();

	/**
	 * Copies of the finished file run on fileSystemExecutor; success callbacks are posted to
	 * callbackQueue.
	 */
	public DeduplicationDownloader(IManifestFileDownloadFactory fileDownloadFactory, String downloadedFilesPath, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
		mFileDownloadFactory = fileDownloadFactory;
		mDownloadedFilesPath = downloadedFilesPath;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	@Override
	public IFileDownload getFileDownload(String fileUrl, String fileName, long fileSize, String destinationPath, boolean allowRetry) {
		return new DeduplicatedDownload(fileUrl, fileName, fileSize, destinationPath, allowRetry);
	}

	private class DeduplicatedDownload implements IFileDownload {

		private final String mFileUrl;
		private final String mFileName;
		private final long mFileSize;
		private final String mDestinationPath;
		private final boolean mAllowRetry;
		private FileDownloadListener mListener;
		private SharedDownload mSharedDownload;
		/**
		 * Volatile because the callbacks posted to callbackQueue read it without taking the lock.
		 */
		private volatile boolean mCancelled;

		DeduplicatedDownload(String fileUrl, String fileName, long fileSize, String destinationPath, boolean allowRetry) {
			mFileUrl = fileUrl;
			mFileName = fileName;
			mFileSize = fileSize;
			mDestinationPath = destinationPath;
			mAllowRetry = allowRetry;
		}

		@Override
		public void start(FileDownloadListener listener) {
			mListener = listener;
			SharedDownload sharedDownload;
			boolean isNew = false;
			synchronized (mSharedDownloads) {
				// A download cancelled before start never joins or creates a shared download.
				if (mCancelled) {
					return;
				}
				sharedDownload = mSharedDownloads.get(mFileName);
				if (sharedDownload == null) {
					// The shared download writes to its own path, not to this caller's
					// destination.
					String sharedPath = new File(mDownloadedFilesPath, mFileName).getAbsolutePath();
					sharedDownload = new SharedDownload(mFileName, mFileDownloadFactory.getFileDownload(mFileUrl, mFileName, mFileSize, sharedPath, mAllowRetry));
					mSharedDownloads.put(mFileName, sharedDownload);
					isNew = true;
				}
				sharedDownload.mWaiting.add(this);
				mSharedDownload = sharedDownload;
			}
			// Starts outside the lock, so the lock is held only while the map and list change.
			if (isNew) {
				sharedDownload.mDownload.start(sharedDownload);
			}
		}

		@Override
		public void cancel() {
			IFileDownload toCancel = null;
			synchronized (mSharedDownloads) {
				mCancelled = true;
				SharedDownload sharedDownload = mSharedDownload;
				// remove is false when this download never joined. Only the last waiter to leave
				// cancels the shared download, and it also takes the map entry, so a later start
				// for the name begins a fresh download.
				if (sharedDownload != null && sharedDownload.mWaiting.remove(this) && sharedDownload.mWaiting.isEmpty()) {
					mSharedDownloads.remove(sharedDownload.mFileName);
					toCancel = sharedDownload.mDownload;
				}
			}
			if (toCancel != null) {
				toCancel.cancel();
			}
		}

	}

	private class SharedDownload implements FileDownloadListener {

		final String mFileName;
		final IFileDownload mDownload;
		final List<DeduplicatedDownload> mWaiting = new ArrayList<>();

		SharedDownload(String fileName, IFileDownload download) {
			mFileName = fileName;
			mDownload = download;
		}

		/**
		 * The copy lets listeners run without the lock while the list changes. On finish, the
		 * entry is removed only if it is still this object. Example: A and B wait, both cancel,
		 * and the entry goes; C then starts a new SharedDownload. A late callback from the old
		 * download must not remove C's entry.
		 */
		private List<DeduplicatedDownload> waiting(boolean finished) {
			synchronized (mSharedDownloads) {
				List<DeduplicatedDownload> waiting = new ArrayList<>(mWaiting);
				if (finished && mSharedDownloads.get(mFileName) == this) {
					mSharedDownloads.remove(mFileName);
				}
				return waiting;
			}
		}

		@Override
		public void onStart(IFileDownload download) {
			for (DeduplicatedDownload waiting : waiting(false)) {
				waiting.mListener.onStart(waiting);
			}
		}

		@Override
		public void onDownloadProgress(IFileDownload download, long receivedBytes, long totalBytes) {
			for (DeduplicatedDownload waiting : waiting(false)) {
				waiting.mListener.onDownloadProgress(waiting, receivedBytes, totalBytes);
			}
		}

		@Override
		public void onSucceedDownloadToPath(IFileDownload download, String filePath, int statusCode) {
			// The name leaves the map before copying, so a new request starts its own download
			// instead of joining a list that is already fixed.
			List<DeduplicatedDownload> waitingList = waiting(true);
			// No one waits, so the file stays at the shared path.
			if (waitingList.isEmpty()) {
				return;
			}
			mFileSystemExecutor.execute(() -> {
				// With three waiters, last is 2: waiters 0 and 1 get copies, and waiter 2 gets
				// filePath itself. Its callback is posted only after every copy, because its
				// caller moves the file away.
				int last = waitingList.size() - 1;
				for (int i = 0; i < last; i++) {
					DeduplicatedDownload waiting = waitingList.get(i);
					boolean copied = Helpers.copyFile(new File(filePath), new File(waiting.mDestinationPath));
					mCallbackQueue.post(() -> {
						// The cancel flag is read when the callback runs, so a cancel after the
						// snapshot still hides the result, though the copy is already made.
						if (waiting.mCancelled) {
							return;
						}
						if (copied) {
							waiting.mListener.onSucceedDownloadToPath(waiting, waiting.mDestinationPath, statusCode);
						} else {
							// A failed copy is reported as a failure with status -1 and no
							// exception.
							waiting.mListener.onFailedDownload(waiting, -1, null);
						}
					});
				}
				DeduplicatedDownload lastWaiting = waitingList.get(last);
				mCallbackQueue.post(() -> {
					// If the last waiter was cancelled, the file stays at the shared path.
					if (!lastWaiting.mCancelled) {
						lastWaiting.mListener.onSucceedDownloadToPath(lastWaiting, filePath, statusCode);
					}
				});
			});
		}

		@Override
		public void onFailedDownload(IFileDownload download, int statusCode, Exception failException) {
			// Failure goes to every waiter in the snapshot, without checking the cancel flag, on
			// the thread the wrapped download calls back on.
			for (DeduplicatedDownload waiting : waiting(true)) {
				waiting.mListener.onFailedDownload(waiting, statusCode, failException);
			}
		}

	}

}
