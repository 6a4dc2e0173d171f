/*
 * Downloads an issue's XML metadata into memory and lets the listener supply a DataProcessor to
 * transform the bytes. A background executor checks the processed length and parses the bytes into
 * an Issue, and the result is delivered on the main thread. startDownload must be called after
 * setListener and before cancel; it builds the request and queues it. After cancel, a shared flag
 * stops every later listener callback, including a result already being parsed in the background.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueXMLParser;
import fi.selbenix.editions.reader.model.XMLParsingException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload
{
	public interface Listener
	{
		DataProcessor metadataDownloadDataProcessor(MetadataDownload download);

		void metadataDownloadDidStart(MetadataDownload download);

		void metadataDownloadDidSucceed(MetadataDownload download, byte[] xmlData, Issue issue);

		void metadataDownloadDidFailWithError(MetadataDownload download, Exception exception);

		void metadataDownloadProgressed(MetadataDownload download, long downloadedLength, long totalLength);
	}


	private IUrlDownloadQueue mURLDownloadQueue;
	private Executor mBackgroundExecutor;

	/**
	 * A positive value sets the minimum number of processed bytes; zero or a negative value
	 * disables the check.
	 */
	private long mRequiredContentLength; // The content length the server needs to return for this download to be considered valid.
	private boolean mCancelled;
	private Listener mListener;

	private URLDownload mURLDownload;

	public MetadataDownload(IUrlDownloadQueue urlDownloadQueue, Executor backgroundExecutor)
	{

		mURLDownloadQueue = urlDownloadQueue;
		mBackgroundExecutor = backgroundExecutor;
	}

	/**
	 * Calls after the first do nothing, and the flag is checked again when a parsed result is
	 * posted back.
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

	public boolean isCancelled()
	{
		return mCancelled;
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public void startDownload(URL metadataURL, long requiredContentLength)
	{
		// A cancelled object cannot be restarted, and the listener must already be set because the
		// completion path asks it for a processor.
		Assertions.assertTrue(!mCancelled);
		Assertions.assertTrue(mListener != null);

		mRequiredContentLength = requiredContentLength;
		// An in-memory download, so the whole body is available later from getDownloadedBytes.
		mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(metadataURL);
		mURLDownload.setListener(new URLDownload.Listener() {

			@Override
			public void onStart(URLDownload download)
			{
				if (!mCancelled && mListener != null) {
					mListener.metadataDownloadDidStart(MetadataDownload.this);
				}
			}

			@Override
			public void onCompletion(URLDownload download, boolean success, Exception exception)
			{
				if (!mCancelled && mListener != null) {
					if (!success) {
						// A transport failure that carries no exception gets a generic one, so the
						// listener is never handed null on this path.
						mListener.metadataDownloadDidFailWithError(MetadataDownload.this, exception != null ? exception : new Exception("Download was not successful."));
					} else {
						int httpStatusCode = mURLDownload.getHttpStatusCode();
						if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {
							String errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), httpStatusCode);
							Log.error(errorMessage);
							mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(errorMessage));
						} else {
							byte[] downloadedBytes = download.getDownloadedBytes();
							// The processor is fetched on the callback thread before the hand-off;
							// a null processor means the downloaded bytes are parsed unchanged.
							DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);
							mBackgroundExecutor.execute(new Runnable()
							{
								@Override
								public void run()
								{
									byte[] bytes = dataProcessor != null ? dataProcessor.processOnlyChunk(downloadedBytes) : downloadedBytes;
									Issue issue = null;
									Exception parsingError = null;
									// The check applies to the processed bytes and rejects only
									// short data. Example: 2048 required and 2000 processed gives
									// a mismatch error without parsing, while 2100 goes on to the
									// parser.
									if (mRequiredContentLength > 0 && bytes.length < mRequiredContentLength) {
										parsingError = new Exception("Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + bytes.length);
									} else {
										IssueXMLParser parser = new IssueXMLParser();
										try {
											issue = parser.parse(new ByteArrayInputStream(bytes));
										} catch (XMLParsingException xmlParsingException) {
											Log.error("error parsing xml", xmlParsingException);
											parsingError = new Exception("XML parsing error", xmlParsingException);
										}
									}

									// Final copies are needed because the main-thread runnable can
									// only capture effectively final locals.
									final Issue finalIssue = issue;
									final Exception finalParsingError = parsingError;
									final byte[] finalBytes = bytes;
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run()
										{
											// Cancel may run while the background work is parsing,
											// so the flag is checked again before notifying.
											if (mCancelled || mListener == null) {
												return;
											}
											// Success needs a parsed Issue and no recorded error;
											// anything else is reported as a failure.
											if (finalIssue != null && finalParsingError == null) {
												mListener.metadataDownloadDidSucceed(MetadataDownload.this, finalBytes, finalIssue);
											} else {
												mListener.metadataDownloadDidFailWithError(MetadataDownload.this, finalParsingError);
											}
										}
									});
								}
							});
						}
					}
				}
			}

			@Override
			public void onDownloadProgress(URLDownload download)
			{
				if (!mCancelled && mListener != null) {
					mListener.metadataDownloadProgressed(MetadataDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
				}
			}
		});
		// The listener is attached before queuing, so the queue's first callback already finds it.
		mURLDownloadQueue.queueDownload(mURLDownload);
	}
}
