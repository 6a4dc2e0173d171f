/*
 * Fetches one issue file into a destination file through a shared download queue, checks the
 * server's reported length against a required length, and reports each phase to a Listener. A
 * caller can first call startProcessingExistingFile, which measures any file already on disk on
 * the file-system executor and reports back on the main thread. continueDownload then either
 * finishes at once from a complete local file or queues the network download. The start, response
 * and completion callbacks assert they run on the main thread and stop notifying once cancel has
 * run, and a failed transfer is retried once before failure is reported.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload
{
	/**
	 * Every callback has an empty body, so a subclass overrides only the phases it needs.
	 */
	public abstract static class Listener
	{
		public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {}

		public void issueDownloadDidStart(IssueDownload issueDownload) {}

		public void issueDownloadDidSucceed(IssueDownload issueDownload) {}

		public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception exception) {}

		public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean isResumingPartialDownload, long alreadyDownloadedLength) {}

		public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long contentLength) {}

		public void issueDownloadBytesReceived(IssueDownload issueDownload, long downloadedLength, long expectedTotalLength) {}
	}


	private final IUrlDownloadQueue mURLDownloadQueue;
	private final Executor mFileSystemExecutor;
	private final Handler mMainThreadHandler;
	private final File mDestinationFile;

	/**
	 * A negative value means not yet known and is replaced by the server's first positive length;
	 * a positive value must equal the server's length; zero disables the check.
	 */
	private long mRequiredContentLength; // The content length the server needs to return for this download to be considered valid.
	private boolean mCancelled;
	private Listener mListener;

	/**
	 * Set on the file-system executor when the file on disk already has the required length;
	 * continueDownload and getTotalDownloadedLength read it later.
	 */
	private boolean mProcessingFoundFullFile;
	private long mProcessedBytesCount; // For resuming of an partially downloaded file.

	/**
	 * Created once in the constructor and set to null on cancel or on a rejected response, after
	 * which startDownload does nothing and this object cannot start a new request.
	 */
	private URLDownload mURLDownload;

	public IssueDownload(IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor, URL issueURL, File destinationFile, long requiredContentLength)
	{
		mURLDownloadQueue = urlDownloadQueue;
		mFileSystemExecutor = fileSystemExecutor;
		// Bound to the main looper so the existing-file result computed on the executor reaches
		// the listener on the main thread.
		mMainThreadHandler = new Handler(Looper.getMainLooper());

		mRequiredContentLength = requiredContentLength;
		mDestinationFile = destinationFile;
		mCancelled = false;
		mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(issueURL, destinationFile);
		// Both timeouts are 60000 milliseconds, one minute each.
		mURLDownload.setConnectTimeout(60000);
		mURLDownload.setReadTimeout(60000);
		// A mutable holder is needed because an inner class can only capture effectively final
		// locals; it keeps retry state across completions of this one download.
		MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);
		mURLDownload.setListener(new URLDownload.Listener() {
			@Override
			public void onStart(URLDownload download) {
				Assertions.assertMainThread();
				if (!mCancelled && mListener != null) {
					mListener.issueDownloadDidStart(IssueDownload.this);
				}
			}

			@Override
			public void onReceivedResponse(URLDownload download) {
				Assertions.assertMainThread();
				if (mCancelled) {
					return;
				}
				int httpStatusCode = download.getHttpStatusCode();
				// Status 416 passes this check, but onCompletion counts only 200 and 206 as
				// success, so a download answered with 416 still ends in a failure callback.
				if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_PARTIAL &&
						httpStatusCode != 416) {
					download.cancel();
					// Dropping the reference makes getTotalDownloadedLength return 0 and turns
					// startDownload into a no-op.
					mURLDownload = null;
					if (mListener != null) {
						mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Received HTTP status code: " + httpStatusCode));
					}
				} else {
					boolean isResumingPartialDownload = (httpStatusCode == HttpURLConnection.HTTP_PARTIAL);
					// A range start above zero answered with 200 means the server sent the whole
					// file again rather than the requested tail; only a warning is logged and the
					// download goes on.
					if (download.getRangeBeginValue() > 0 && !isResumingPartialDownload) {
						Log.warn("Server didn't resume download for url " + download.getURL());
					}
					long downloadExpectedContentLength = download.getExpectedTotalContentLength();
					// Example: with the required length -1 and a server length of 5000, the
					// required length becomes 5000 and the listener is told; with 5000 required
					// and 4800 reported, the download is cancelled with a mismatch error; with 0
					// required, neither branch runs.
					if (downloadExpectedContentLength > 0) {
						if (mRequiredContentLength < 0) {
							mRequiredContentLength = downloadExpectedContentLength;
							if (mListener != null) {
								mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
							}
						} else if (mRequiredContentLength != downloadExpectedContentLength && mRequiredContentLength > 0) {
							String errorMessage = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.", downloadExpectedContentLength, mRequiredContentLength, download.getURL());
							Log.error(errorMessage);
							download.cancel();
							mURLDownload = null;
							if (mListener != null) {
								mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
							}
							return;
						}
					}
					// Only a 206 reply counts as resumed, so the listener gets the range start as
					// the bytes already held; a 200 or 416 reply reports 0.
					long alreadyDownloadedLength = isResumingPartialDownload ? download.getRangeBeginValue() : 0;
					if (mListener != null) {
						mListener.issueDownloadReceivedResponse(IssueDownload.this, isResumingPartialDownload, alreadyDownloadedLength);
					}
				}
			}

			@Override
			public void onCompletion(URLDownload download, boolean isResponseSuccessful, Exception exception) {
				Assertions.assertMainThread();
				if (mCancelled) {
					return;
				}
				// On the first failure continueDownload queues the same download again and the
				// flag is set. A second failure in a row reports the error and clears the flag. A
				// success also clears it, so each failure streak gets exactly one retry.
				if (!isResponseSuccessful) {
					if (!hasRetriedNetworkError.getValue()) {
						continueDownload();
						hasRetriedNetworkError.setValue(true);
					} else {
						if (mListener != null)
							mListener.issueDownloadDidFailWithError(IssueDownload.this, new DownloadErrorException("Download was not successful."));
						hasRetriedNetworkError.setValue(false);
					}
				} else {
					hasRetriedNetworkError.setValue(false);
					int httpStatusCode = download.getHttpStatusCode();
					if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {
						String errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", download.getURL(), httpStatusCode);
						Log.error(errorMessage);
						if (mListener != null)
							mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
					} else {
						if (mListener != null)
							mListener.issueDownloadDidSucceed(IssueDownload.this);
					}
				}
			}

			@Override
			public void onDownloadProgress(URLDownload download) {
				if (mListener != null) {
					mListener.issueDownloadBytesReceived(IssueDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
				}
			}
		});
	}

	/**
	 * Calls after the first do nothing, and the flag makes the start, response and completion
	 * callbacks return without notifying.
	 */
	public void cancel()
	{
		if (!mCancelled) {
			mCancelled = true;
			if (mURLDownload != null) {
				mURLDownload.cancel();
				mURLDownload = null;
			}
		}
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	/**
	 * Example: a complete 2048-byte local file gives 2048; otherwise this is the network
	 * download's received total, or 0 once the download has been dropped.
	 */
	public long getTotalDownloadedLength()
	{
		if (mProcessingFoundFullFile) {
			return mProcessedBytesCount;
		}
		if (mURLDownload != null) {
			return mURLDownload.getReceivedTotalLength();
		}
		return 0;
	}

	// Returns `true` if the file exists at the expected destination.
	public boolean startProcessingExistingFile()
	{
		// Only the existence check runs on the calling thread; measuring the file is handed to the
		// executor, and the result arrives later through issueDownloadDidProcessExistingFile.
		if (!mDestinationFile.exists()) {
			return false;
		}
		mFileSystemExecutor.execute(this::readAndNotifyDataForExistingFile);
		return true;
	}

	public void startDownload()
	{
		if (mURLDownload == null) {
			return;
		}
		mCancelled = false;
		mURLDownloadQueue.queueDownload(mURLDownload);
	}

	/**
	 * With a complete local file, the listener gets a resumed response covering all its bytes and
	 * then success, with no network request; otherwise the download is queued. The retry in
	 * onCompletion also goes through here.
	 */
	public void continueDownload()
	{
		if (mProcessingFoundFullFile) {
			if (mListener != null) {
				mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
				mListener.issueDownloadDidSucceed(this);
			}
		} else {
			startDownload();
		}
	}

	private void readAndNotifyDataForExistingFile()
	{
		Assertions.assertNotMainThread();
		// For example, a required length of 1048576 and a 1048576-byte file marks the file
		// complete; a required length of -1 or 0 never does, so the file is downloaded again.
		mProcessedBytesCount = mDestinationFile.length();

		// We don't have a way to determine that the file is complete without downloading it
		// so the code can only finish processing if it finds a file with length matching the required length.
		// Otherwise, we have to start a new download for the new file.
		mProcessingFoundFullFile = mRequiredContentLength > 0 && mRequiredContentLength == mProcessedBytesCount;

		// The fields above are still written when cancelled, but then no callback is posted.
		if (mCancelled) {
			return;
		}

		mMainThreadHandler.post(() -> {
			if (mListener != null) {
				mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
			}
		});
	}
}
