package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/* when downloading, this downloader will
 * 1) check if the file is already at the destination (with the proper file size), if so, just notify success with it
 * 2) check if the file is at the temp location (with the proper file size), if so, move it to the destination and notify success
 * 3) use the composed filedownloader, and, if success, move the file to the final destination and report success
 * (and in case of failure, report it)
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {

	private IFileDownload mFileDownload;
	private final String mDestinationPath;
	private final String mDownloadPath;
	/**
	 * -1 means the size is unknown, and then a file of any length is accepted.
	 */
	private final long mDownloadSize;
	private FileDownloadListener mListener;
	private boolean mCancelled = false;

	private final DownloadFactory mDownloadFactory;
	private final Executor mFilesystemExecutor;
	private final RunnableQueue mCallbackQueue;

	/**
	 * A factory, so a network download is made only when the disk checks do not find the file.
	 */
	public interface DownloadFactory {

		IFileDownload getDownload();

	}

	public ManifestFileDownload(String destinationPath, String downloadPath, final long downloadSize, DownloadFactory downloadFactory, final Executor filesystemExecutor, final RunnableQueue callbackQueue) {
		mDestinationPath = destinationPath;
		mDownloadPath = downloadPath;
		mDownloadSize = downloadSize;
		mDownloadFactory = downloadFactory;
		mFilesystemExecutor = filesystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	private void failed(final int statusCode, final Exception exception) {
		if (mListener != null) {
			mCallbackQueue.post(() -> mListener.onFailedDownload(ManifestFileDownload.this, statusCode, exception));
		}
	}

	private void fileDownloaded(final String filePath) {
		mFilesystemExecutor.execute(() -> {
			File downloadedFile = new File(filePath);
			long fileSize = downloadedFile.length();
			// A size mismatch fails without deleting the file. The -1 status code marks every
			// local failure here.
			if ((fileSize != mDownloadSize) && (mDownloadSize != -1)) {
				failed(-1, null);
				return;
			}
			File destinationFile = new File(mDestinationPath);
			if (!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {
				failed(-1, null);
				return;
			}
			// The downloaded file is moved, not copied, so the temp path is empty afterwards.
			if (!downloadedFile.renameTo(destinationFile)) {
				failed(-1, null);
				return;
			}
			successfulFileDownload(mDestinationPath);
		});
	}

	private void notifyListenerOnStart() {
		mListener.onStart(ManifestFileDownload.this);
	}

	private void notifyReceivedBytes(final long receivedBytes, final long totalBytes) {
		if (mListener != null) {
			mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this, receivedBytes, totalBytes));
		}
	}

	private void onDownloadProgress(final long receivedBytes, final long totalBytes) {
		if (mListener != null) {
			mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this, receivedBytes, totalBytes));
		}
	}

	private void onStart() {
		if (mListener != null) {
			mCallbackQueue.post(this::notifyListenerOnStart);
		}
	}

	private void preflightCheck() {
		mFilesystemExecutor.execute(() -> {
			File destinationFile = new File(mDestinationPath);
			if (destinationFile.exists()) {
				// An existing destination of the wrong size is deleted and downloaded again. The
				// delete result is ignored.
				if ((mDownloadSize != -1) && (destinationFile.length() != mDownloadSize)) {
					//file exists, but it is not what we expected, delete it and redownload
					destinationFile.delete();
					startActualDownload();
				} else {
					// Full progress is reported only for a known positive size, so sizes 0 and -1
					// skip it.
					if (mDownloadSize > 0) {
						notifyReceivedBytes(mDownloadSize, mDownloadSize);
					}

					// file already downloaded, report successful download
					successfulFileDownload(mDestinationPath);
				}
			} else {
				//file does not exist at destination, check if it exists at the temp path
				File downloadFile = new File(mDownloadPath);
				if (downloadFile.exists()) {
					long fileSize = downloadFile.length();
					// With an unknown size, whatever is at the temp path is taken as complete and
					// moved.
					if (mDownloadSize == -1) {
						fileDownloaded(mDownloadPath);
					} else if (fileSize == mDownloadSize) {
						notifyReceivedBytes(mDownloadSize, mDownloadSize);
						fileDownloaded(mDownloadPath);
					} else {
						// A partial temp file is discarded. If it cannot be deleted, the download
						// fails rather than writing over it.
						if (downloadFile.delete()) {
							startActualDownload();
						} else {
							failed(-1, null);
						}
					}
				} else {
					startActualDownload();
				}
			}
		});
	}

	private void startActualDownload() {
		// The download is created and started on the callback queue.
		mCallbackQueue.post(() -> {
			if (mCancelled) {
				return;
			}
			mFileDownload = mDownloadFactory.getDownload();
			mFileDownload.start(ManifestFileDownload.this);
		});
	}

	private void successfulFileDownload(final String downloadFilePath) {
		if (mListener != null) {
			// The status code is always -1 here, and the underlying download's code is not
			// forwarded.
			mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(ManifestFileDownload.this, downloadFilePath, -1));
		}
	}

	@Override
	public void cancel() {
		mCancelled = true;

		// Cancel stops the network download only after it has been created.
		if (mFileDownload == null) {
			return;
		}
		mFileDownload.cancel();
	}

	@Override
	public void onDownloadProgress(final IFileDownload download, final long receivedBytes, final long totalBytes) {
		onDownloadProgress(receivedBytes, totalBytes);
	}

	@Override
	public void onFailedDownload(final IFileDownload download, final int statusCode, final Exception exception) {
		failed(statusCode, exception);
	}

	@Override
	public void onStart(final IFileDownload download) {
		onStart();
	}

	@Override
	public void onSucceedDownloadToPath(final IFileDownload download, final String downloadFilePath, final int statusCode) {
		fileDownloaded(downloadFilePath);
	}

	@Override
	public void start(final FileDownloadListener listener) {
		// After cancel, start is ignored and the listener gets no callback.
		if (mCancelled) {
			return;
		}

		mListener = listener;
		preflightCheck();
	}

}
