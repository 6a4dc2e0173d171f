/*
 * Produces a parsed Manifest for a ManifestProvider caller. start stores the completion and first
 * tries the manifest already persisted at the destination path, on the file-system executor. If
 * none parses, it starts the wrapped file download with itself as listener. The downloaded text is
 * then read, the temporary file deleted, the text parsed against a base URL derived from the
 * manifest URL, and the result persisted before success is reported. Results from this class's own
 * paths reach the completion through the callback queue, while a failure from the wrapped download
 * calls it directly.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestParser;
import fi.selbenix.common.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

public class ManifestDownload implements FileDownloadListener, ManifestProvider {

	private ManifestProvider.Completion mCompletion;
	/**
	 * Checked only by start; once set, a later start does nothing.
	 */
	private boolean mCanceled = false;

	private final IFileDownload mManifestFileDownload;
	private final String mDestinationPath;
	private final String mManifestUrl;
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;

	public ManifestDownload(IFileDownload fileDownload, final String manifestUrl, final String destinationPath, final Executor fileSystemExecutor, final RunnableQueue callbackQueue) {
		mManifestFileDownload = fileDownload;
		mManifestUrl = manifestUrl;
		mDestinationPath = destinationPath;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	private void checkForExistingDownloadedManifest() {
		mFileSystemExecutor.execute(() -> {
			final Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
			// A null result means no usable stored manifest, so the network download is started
			// from the callback queue.
			if (manifest == null) {
				mCallbackQueue.post(() -> mManifestFileDownload.start(ManifestDownload.this));
			} else {
				onSuccess(manifest);
			}
		});
	}

	private void onFail() {
		// Without a stored completion the result is dropped.
		if (mCompletion == null) {
			return;
		}
		mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
	}

	private void onSuccess(final Manifest manifest) {
		if (mCompletion == null) {
			return;
		}
		mCallbackQueue.post(() -> mCompletion.onComplete(manifest, true));
	}

	@Override
	public void cancel() {
		mCanceled = true;
		mManifestFileDownload.cancel();
	}

	@Override
	public void onDownloadProgress(IFileDownload download, long receivedBytes, long totalBytes) {}

	@Override
	public void onFailedDownload(IFileDownload download, int statusCode, Exception failException) {
		if (mCompletion != null) {
			mCompletion.onComplete(null, false);
		}
	}

	@Override
	public void onStart(IFileDownload download) {}

	@Override
	public void onSucceedDownloadToPath(IFileDownload download, final String filePath, int statusCode) {
		mFileSystemExecutor.execute(() -> {
			File file = new File(filePath);
			String manifestData = Helpers.loadStringFromDisk(file);
			if (manifestData == null || manifestData.isEmpty()) {
				onFail();
			} else {
				// The downloaded file is deleted once read; the data is kept only through
				// writeManifestData below.
				if (!file.delete()) {
					Log.error("Failed deleting temporal file at path: " + filePath);
				}

				try {
					URI baseUri = new URI(mManifestUrl);
					// Example: a path /a/b/m.json resolves "." to the directory /a/b/, while a
					// path /a/b/ resolves ".." to /a/.
					String baseUrl = baseUri.resolve(baseUri.getPath().endsWith("/") ? ".." : ".").toString();
					final Manifest manifest = ManifestParser.parseManifest(manifestData, baseUrl);
					if (manifest == null) {
						Log.error("Unable to parse manifest");
						onFail();
					} else {
						// The text and base URL go to the destination path, which
						// checkForExistingDownloadedManifest reads back on a later start; a failed
						// write reports failure even though parsing succeeded.
						if (ManifestPersistence.writeManifestData(manifestData, baseUrl, mDestinationPath)) {
							onSuccess(manifest);
						} else {
							onFail();
						}
					}
				} catch (Exception e) {
					// Any exception, including a malformed manifest URL rejected by the URI
					// constructor, ends in onFail.
					e.printStackTrace();
					onFail();
				}
			}
		});
	}

	@Override
	public void start(final ManifestProvider.Completion completion) {
		if (mCanceled) {
			return;
		}

		mCompletion = completion;

		mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
	}

}
