/*
 * Fetches a user token by POSTing to a token URL through the download queue. The result goes to
 * the single listener set with setTokenListener. A flag stops overlapping fetches. The response is
 * parsed as JSON and its "token" string goes to onReceivedToken; an invalid URL, a null response
 * or a parse error goes to onFailedTokenDownload.
 */
package fi.selbenix.ads;

import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {

    private TokenListener mTokenListener;
    private final String mTokenUrl;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Set at the start of a fetch. It is cleared in the completion callback, or at once when the
     * URL is invalid.
     */
    private boolean mIsDownloading;

    public AnalyticsUserTokenDownloader(String tokenUrl, IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
        mTokenUrl = tokenUrl;
    }

    /**
     * Any exception, such as a missing "token" key or a body that isn't JSON, is caught and
     * reported to the listener as a failed download.
     */
    private void tokenDownloaded(String tokenJSON) {
        try {
            JSONObject jsonObject = new JSONObject(tokenJSON);
            String token = jsonObject.getString("token");
            Log.debug("Got user token.");
            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(token);
            }
        } catch (Exception e) {
            Log.warn(e.toString());
            if (mTokenListener != null)
                mTokenListener.onFailedTokenDownload();
        }
    }

    // IAnalyticsUserTokenDownloader Methods

    @Override
    public void fetchUserToken() {
        // A call made while a request is in flight queues nothing. Its result comes only from the
        // request already running, delivered to whichever listener is set then.
        if (mIsDownloading) {
            return;
        }

        mIsDownloading = true;

        final URL url = URLDownload.getUrlFromString(mTokenUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            mIsDownloading = false;
            if (mTokenListener != null) {
                mTokenListener.onFailedTokenDownload();
            }
            return;
        }
        final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);

        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, @Nullable Exception exception) {
                // Cleared before the body is handled, so a listener reacting to the result can
                // start a new fetch.
                mIsDownloading = false;
                String fileContents = tokenRequest.getResponseAsUTF8String();
                // Only a null body counts as failure here. An error response with a body still
                // goes to the parser, which fails unless it contains a "token" string.
                if (fileContents != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                } else {
                    if (mTokenListener != null) {
                        mTokenListener.onFailedTokenDownload();
                    }
                }
            }
        });

        mDownloadQueue.queueDownload(tokenRequest);
    }

    @Override
    public void setTokenListener(TokenListener listener) {
        mTokenListener = listener;
    }
}
