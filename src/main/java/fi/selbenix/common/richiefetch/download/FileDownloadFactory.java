package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes downloads that run on the app's download queue. With allowRetry, a download is wrapped in
 * a RetryingFileDownload whose delayed retries are posted to delayedRetryQueue.
 */
public class FileDownloadFactory implements IFileDownloadFactory {

	private final AppdataNetworking mAppdataNetworking;
	private final RunnableQueue mDelayedRetryQueue;

	public FileDownloadFactory(AppdataNetworking appdataNetworking, RunnableQueue delayedRetryQueue) {
		mAppdataNetworking = appdataNetworking;
		mDelayedRetryQueue = delayedRetryQueue;
	}

	@Override
	public IFileDownload getFileDownload(String url, String destinationPath, boolean allowRetry) {
		if (!allowRetry) {
			return new QueuedFileDownload(mAppdataNetworking, url, destinationPath, 0);
		}
		return new RetryingFileDownload(timeoutSeconds -> new QueuedFileDownload(mAppdataNetworking, url, destinationPath, timeoutSeconds), mDelayedRetryQueue);
	}

	/**
	 * One URLDownload into destinationPath. Bytes already in the file are kept and the rest asked
	 * for with a range request. Success is a 2xx response whose body is in the file; anything else
	 * fails with the response's status (0 when there was none).
	 */
	private static class QueuedFileDownload implements IFileDownload {

		private final AppdataNetworking mAppdataNetworking;
		private final String mUrl;
		private final String mDestinationPath;
		/**
		 * The connect and read timeout; 0 keeps the download's defaults.
		 */
		private final int mTimeoutSeconds;
		private URLDownload mDownload;

		QueuedFileDownload(AppdataNetworking appdataNetworking, String url, String destinationPath, int timeoutSeconds) {
			mAppdataNetworking = appdataNetworking;
			mUrl = url;
			mDestinationPath = destinationPath;
			mTimeoutSeconds = timeoutSeconds;
		}

		@Override
		public void start(FileDownloadListener listener) {
			URL url;
			try {
				url = new URL(mUrl);
			} catch (MalformedURLException e) {
				listener.onFailedDownload(this, -1, e);
				return;
			}
			URLDownload download = mAppdataNetworking.downloadToFile(url, new File(mDestinationPath));
			if (mTimeoutSeconds > 0) {
				download.setConnectTimeout(mTimeoutSeconds * 1000);
				download.setReadTimeout(mTimeoutSeconds * 1000);
			}
			download.setListener(new URLDownload.Listener() {
				@Override
				public void onStart(URLDownload download) {
					listener.onStart(QueuedFileDownload.this);
				}

				@Override
				public void onDownloadProgress(URLDownload download) {
					listener.onDownloadProgress(QueuedFileDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
				}

				@Override
				public void onCompletion(URLDownload download, boolean success, Exception e) {
					int statusCode = download.getHttpStatusCode();
					if (success && statusCode / 100 == 2) {
						listener.onSucceedDownloadToPath(QueuedFileDownload.this, mDestinationPath, statusCode);
					} else {
						listener.onFailedDownload(QueuedFileDownload.this, statusCode, e);
					}
				}
			});
			mDownload = download;
			mAppdataNetworking.queueDownload(download);
		}

		@Override
		public void cancel() {
			if (mDownload != null) {
				mDownload.cancel();
			}
		}

	}

}
