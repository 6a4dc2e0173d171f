package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads every file of a manifest to its path under the destination folder, all at once (the
 * download queue limits how many run). Progress counts the files of known size. The first file that fails cancels the others and fails the
 * session. Listener calls come on the thread the file downloads report on.
 */
public class DownloadSession {

	public interface Listener {

		void onProgress(long receivedBytes, long totalBytes);

		void onFileDownloaded(String relativePath);

		void onSuccess();

		void onFail(Exception exception);

	}

	private final IManifestFileDownloadFactory mFileDownloadFactory;
	private final String mDestinationPath;
	private final boolean mAllowRetry;
	/**
	 * The file downloads not yet finished, with their manifest entries.
	 */
	private final Map<IFileDownload, Manifest.Entry> mRunning = new HashMap<>();
	private final Map<IFileDownload, Long> mReceivedBytes = new HashMap<>();
	private long mTotalBytes;
	private boolean mFinished;

	public DownloadSession(IManifestFileDownloadFactory fileDownloadFactory, String destinationPath, boolean allowRetry) {
		mFileDownloadFactory = fileDownloadFactory;
		mDestinationPath = destinationPath;
		mAllowRetry = allowRetry;
	}

	public void start(Manifest manifest, Listener listener) {
		for (Manifest.Entry entry : manifest.getEntries()) {
			String destinationPath = new File(mDestinationPath, entry.getPath()).getAbsolutePath();
			mRunning.put(mFileDownloadFactory.getFileDownload(entry.getUrl(), entry.getName(), entry.getSize(), destinationPath, mAllowRetry), entry);
			mTotalBytes += Math.max(entry.getSize(), 0);
		}
		if (mRunning.isEmpty()) {
			mFinished = true;
			listener.onSuccess();
			return;
		}

		FileDownloadListener fileListener = new FileDownloadListener() {
			@Override
			public void onStart(IFileDownload download) {}

			@Override
			public void onDownloadProgress(IFileDownload download, long receivedBytes, long totalBytes) {
				Manifest.Entry entry = mRunning.get(download);
				if (mFinished || entry == null || entry.getSize() < 0) {
					return;
				}
				mReceivedBytes.put(download, receivedBytes);
				listener.onProgress(receivedBytes(), mTotalBytes);
			}

			@Override
			public void onSucceedDownloadToPath(IFileDownload download, String filePath, int statusCode) {
				if (mFinished) {
					return;
				}
				Manifest.Entry entry = mRunning.remove(download);
				if (entry == null) {
					return;
				}
				mReceivedBytes.put(download, Math.max(entry.getSize(), 0));
				listener.onProgress(receivedBytes(), mTotalBytes);
				listener.onFileDownloaded(entry.getPath());
				if (mRunning.isEmpty()) {
					mFinished = true;
					listener.onSuccess();
				}
			}

			@Override
			public void onFailedDownload(IFileDownload download, int statusCode, Exception failException) {
				if (mFinished) {
					return;
				}
				Manifest.Entry entry = mRunning.get(download);
				if (entry == null) {
					return;
				}
				cancel();
				listener.onFail(failException != null ? failException :
						new IOException("Downloading " + entry.getUrl() + " failed, status " + statusCode));
			}
		};
		for (IFileDownload download : mRunning.keySet().toArray(new IFileDownload[0])) {
			if (mFinished) {
				break;
			}
			download.start(fileListener);
		}
	}

	/**
	 * Stops the file downloads still running. Nothing more is reported.
	 */
	public void cancel() {
		mFinished = true;
		for (IFileDownload download : mRunning.keySet()) {
			download.cancel();
		}
		mRunning.clear();
	}

	private long receivedBytes() {
		long received = 0;
		for (long bytes : mReceivedBytes.values()) {
			received += bytes;
		}
		return received;
	}

}
