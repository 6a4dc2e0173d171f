package fi.selbenix.common.richiefetch.download;

import java.io.IOException;

/**
 * The download of a manifest's files into a folder: gets the manifest from its provider, then runs
 * the session over it, and reports to the delegate. The completion runs once when the download
 * ends: succeeded, failed or cancelled.
 */
public class Download {

	public interface DownloadDelegate {

		void onDownloadSuccess(Download download);

		void onDownloadFail(Download download, Exception failedWithError);

		void onDownloadProgress(Download download, long receivedBytes, long totalBytes);

		void onFileDownloadedToRelativePath(Download download, String relativePath);

	}

	private final ManifestProvider mManifestProvider;
	private final DownloadSession mDownloadSession;
	private final Runnable mCompletion;
	private boolean mCancelled;
	private boolean mEnded;

	public Download(ManifestProvider manifestProvider, DownloadSession downloadSession, Runnable completion) {
		mManifestProvider = manifestProvider;
		mDownloadSession = downloadSession;
		mCompletion = completion;
	}

	public void start(DownloadDelegate delegate) {
		mManifestProvider.start((manifest, isComplete) -> {
			if (mCancelled) {
				return;
			}
			if (manifest == null || !isComplete) {
				end();
				delegate.onDownloadFail(Download.this, new IOException("The manifest could not be downloaded"));
				return;
			}
			mDownloadSession.start(manifest, new DownloadSession.Listener() {
				@Override
				public void onProgress(long receivedBytes, long totalBytes) {
					delegate.onDownloadProgress(Download.this, receivedBytes, totalBytes);
				}

				@Override
				public void onFileDownloaded(String relativePath) {
					delegate.onFileDownloadedToRelativePath(Download.this, relativePath);
				}

				@Override
				public void onSuccess() {
					end();
					delegate.onDownloadSuccess(Download.this);
				}

				@Override
				public void onFail(Exception exception) {
					end();
					delegate.onDownloadFail(Download.this, exception);
				}
			});
		});
	}

	/**
	 * Stops the download; the delegate is told nothing more.
	 */
	public void cancel() {
		mCancelled = true;
		mManifestProvider.cancel();
		mDownloadSession.cancel();
		end();
	}

	private void end() {
		if (!mEnded) {
			mEnded = true;
			mCompletion.run();
		}
	}

}
