/*
 * Wraps a download created for each attempt by a factory and retries after a delay when an attempt
 * fails with a retryable HTTP status or a 2xx status, or succeeds with a retryable status.
 * DownloadRetry, created at the first retry decision, decides whether to retry and how long to
 * wait, given the bytes the failed attempt received when there are any. Progress is forwarded only
 * when it exceeds the highest value already reported, so restarts do not make the caller's
 * progress go backwards.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

public class RetryingFileDownload implements IFileDownload, FileDownloadListener {

	public interface TimeoutFileDownloadFactory {

		IFileDownload getFileDownload(int timeoutSeconds);

	}

	private final TimeoutFileDownloadFactory mDownloadFactory;
	private IFileDownload mFileDownload;
	private FileDownloadListener mFileDownloadListener;
	private DownloadRetry mDownloadRetry;

	private final RunnableQueue mDelayedRetryQueue;

	private long mHighestNotifiedReceivedBytes = 0;

	// bytes received by the current attempt, taken into account when deciding on a retry
	private long mBytesReceived;

	// incremented by cancel so that retries queued before it do not fire
	private int mCancelGeneration = 0;

	public RetryingFileDownload(final TimeoutFileDownloadFactory downloadFactory, final RunnableQueue delayedRetryQueue) {
		mDownloadFactory = downloadFactory;
		mDelayedRetryQueue = delayedRetryQueue;
	}

	private void retryDownloadWithStatusCode(final int statusCode, final Exception exception) {
		boolean canRetry = false;
		long milisecondsUntilRetry = 0;

		if (mDownloadRetry == null) {
			mDownloadRetry = new DownloadRetry();
		}
		Mutable<Float> secondsUntilRetry = new Mutable<Float>(0.0f);

		// When the attempt made progress, its byte count goes to DownloadRetry; otherwise the
		// overload without a count is used.
		if (mBytesReceived > 0) {
			canRetry = mDownloadRetry.shouldRetry(mBytesReceived, secondsUntilRetry);
		} else {
			canRetry = mDownloadRetry.shouldRetry(secondsUntilRetry);
		}

		// Example: 2.5 seconds becomes 2500 ms; the cast drops any fraction of a millisecond.
		milisecondsUntilRetry = (long) (secondsUntilRetry.getValue() * 1000.0f);

		if (canRetry) {
			final int generation = mCancelGeneration;
			mDelayedRetryQueue.postDelayed(milisecondsUntilRetry, () -> {
				if (generation == mCancelGeneration) {
					// Restarting through start resets mBytesReceived and, with mDownloadRetry now
					// set, creates the next attempt with the 60-second timeout.
					start(mFileDownloadListener);
				}
			});
		} else {
			if (mFileDownloadListener != null) {
				mFileDownloadListener.onFailedDownload(RetryingFileDownload.this, statusCode, exception);
			}
		}
	}

	@Override
	public void cancel() {
		mCancelGeneration++;
		if (mFileDownload != null) {
			mFileDownload.cancel();
		}
	}

	@Override
	public void onDownloadProgress(final IFileDownload download, long receivedBytes, long totalBytes) {
		mBytesReceived = receivedBytes;

		// A new attempt reports from a low byte count again; those repeats are absorbed here until
		// it passes the previous peak.
		if (mHighestNotifiedReceivedBytes < receivedBytes) {
			mHighestNotifiedReceivedBytes = receivedBytes;
			if (mFileDownloadListener != null) {
				mFileDownloadListener.onDownloadProgress(RetryingFileDownload.this, receivedBytes, totalBytes);
			}
		}
	}

	@Override
	public void onFailedDownload(final IFileDownload download, final int statusCode, final Exception exception) {
		// Integer division maps 200 to 299 onto 2, so a failure reported with a success status is
		// also retried.
		boolean isHttpStatusCodeSuccess = (statusCode / 100 == 2);
		if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode) || isHttpStatusCodeSuccess) {
			retryDownloadWithStatusCode(statusCode, exception);
		} else {
			mFileDownloadListener.onFailedDownload(RetryingFileDownload.this, statusCode, exception);
		}
	}

	@Override
	public void onStart(IFileDownload download) {}

	@Override
	public void onSucceedDownloadToPath(final IFileDownload download, String downloadFilePath, int statusCode) {
		// A success carrying a retryable status is treated like a failure and goes through the
		// retry decision.
		if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode)) {
			retryDownloadWithStatusCode(statusCode, null);
		} else {
			if (mFileDownloadListener != null) {
				mFileDownloadListener.onSucceedDownloadToPath(RetryingFileDownload.this, downloadFilePath, statusCode);
			}
		}
	}

	@Override
	public void start(final FileDownloadListener fileDownloadListener) {
		mBytesReceived = 0;

		// mDownloadRetry stays null until the first retry decision, so only the very first attempt
		// counts as first.
		boolean isFirstRequest = (mDownloadRetry == null);

		mFileDownloadListener = fileDownloadListener;

		// The first attempt gets a 5-second timeout and each retry 60.
		mFileDownload = mDownloadFactory.getFileDownload(isFirstRequest ? 5 : 60);
		mFileDownload.start(this);
	}

}
