package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

import java.util.Random;

/**
 * Decides whether a failed download should be retried by applying an
 * exponential backoff strategy. Possible jitter is incorporated in the returned
 * delay. Additionally, it tries to guess whether a previous download attempt
 * made progress and if so allows an immediate retry. This
 * guess is only as good as the ability to provide the number of bytes received.
 *
 */
public class DownloadRetry {

    private final static int MIN_RETRY_DELAY = 2;
    private final static int MAX_RETRY_DELAY = 8;
    private final static int MAX_TRY_COUNT = 5;

    private int mRetryCount = 0;
    private float mRetryDelayInSeconds = 0;
    private long mPreviousBytesReceived = 0;

    /**
     * From a fresh instance, successive calls give 2, 4, 8, 16 and then 8 seconds before jitter.
     * The value grows in place, so the order of calls matters.
     */
    private Float jitteredRetryDelay() {
        if (mRetryDelayInSeconds < MIN_RETRY_DELAY) {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        }
        else if (mRetryDelayInSeconds > MAX_RETRY_DELAY) {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        }
        else {
            mRetryDelayInSeconds *= 2;
        }

        // Adds up to 50% of the base delay: a base of 4 gives between 4 and 6 seconds.
        return 0.5f * mRetryDelayInSeconds * new Random().nextFloat() + mRetryDelayInSeconds;
    }

    /**
     * Ask whether another download attempt should be made after the previous
     * failure.
     *
     * @param retryDelayInSeconds The retry delay for the next download in seconds (if true is returned).
     * @return True if a new download should be attempted.
     */
    public boolean shouldRetry(Mutable< Float > retryDelayInSeconds) {
        mRetryCount++;

        // The count grows before the check, so calls one to four allow a retry and the fifth
        // returns false.
        if (mRetryCount >= MAX_TRY_COUNT) {
            return false;
        }

        retryDelayInSeconds.setValue(jitteredRetryDelay());

        return true;
    }

    public static boolean isRetryableFailureHTTPStatus(int code) {
        int hundreds = code / 100;
        // 0, any 5xx and 429 are retryable; every other code, including other 4xx, is not.
        return code == 0 || hundreds == 5 || code == 429; //429 is "Too Many Requests" HTTP status code
    }

    /**
     * Ask whether another download attempt should be made after the previous
     * failure.
     *
     * @param bytesReceived How many bytes of the download were successfully received.
     * @param retryDelayInSeconds The retry delay for the next download in seconds (if true is returned).
     * @return True if a new download should be attempted.
     */
    public boolean shouldRetry(long bytesReceived, Mutable< Float > retryDelayInSeconds) {
        // Any change in bytes received counts as progress. The retry is immediate and uses neither
        // the retry count nor the backoff.
        if (mPreviousBytesReceived != bytesReceived) {
            mPreviousBytesReceived = bytesReceived;
            retryDelayInSeconds.setValue(0f);

            return true;
        }

        return shouldRetry(retryDelayInSeconds);
    }
}
