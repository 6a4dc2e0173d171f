package fi.selbenix.ads.interfaces;

/**
 * Downloads the analytics user token and reports it to one token listener.
 */
public interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        void onReceivedToken(String token);

        void onFailedTokenDownload();
    }

    /**
     * Starts a download unless one is already running.
     */
    void fetchUserToken();

    void setTokenListener(TokenListener listener);
}
