/*
 * Buffers analytics events and user-token requests until an event store exists, then forwards them
 * to it and uploads its contents on a repeating timer. start builds the store on the background
 * executor and sets it on the main executor, where buffered token requests are replayed first,
 * then buffered events, and the upload timer is started. Every tick, and on pause, the stored
 * events are read as one JSON object, gzipped and POSTed to the proxy URL through the download
 * queue. The HTTP status then decides whether the sent events are deleted, the whole store is
 * cleared and a new token fetched, or the events are kept for the next attempt.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/* package */
class AnalyticsUploader implements IAnalyticsLogger {

    /**
     * Milliseconds between uploads: 60 * 1000 = 60000, one minute. It is also the delay before the
     * first upload after the timer starts.
     */
    private static final long UPLOAD_TIMER_INTERVAL = 60 * 1000;

    private final String mApplicationIdentifier;
    private final String mAnalyticsProxyURL;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final Executor mBackgroundExecutor;
    private final Executor mMainExecutor;
    /**
     * Null while the timer is stopped. startHandler treats a non-null value as proof that a timer
     * is already running.
     */
    private @Nullable Handler mUploadHandler;
    /**
     * Events added before the event store exists. addPendingEvents replays them and then sets this
     * to null.
     */
    private @Nullable List<Event> mPendingEvents;
    /**
     * Token requests made before the event store exists. updatePendingTokenListeners replays them
     * once the store is set.
     */
    private @Nullable List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;
    /**
     * Null until start's background task has built the store and the main executor has set it.
     * Every other method checks it to decide between buffering, forwarding or only logging.
     */
    private @Nullable AnalyticsEventStore mEventStore;

    public AnalyticsUploader(String applicationIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader, Executor mainExecutor, Executor backgroundExecutor, String analyticsProxyURL, IUrlDownloadQueue urlDownloadQueue) {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mBackgroundExecutor = backgroundExecutor;
        mMainExecutor = mainExecutor;
        mAnalyticsProxyURL = analyticsProxyURL;
        mUrlDownloadQueue = urlDownloadQueue;
    }

    /**
     * Replays buffered events through addAnalyticsEvent, which now forwards them because
     * mEventStore is set. It then drops the list, so later events go straight to the store.
     */
    private void addPendingEvents() {
        if (mPendingEvents != null && mPendingEvents.size() > 0) {
            for (Event eventInfo : mPendingEvents) {
                addAnalyticsEvent(eventInfo);
            }
        }

        // The pending events have been handed to the event store
        mPendingEvents = null;
    }

    /**
     * Asks the store for its queued events. A result with highestEventNumber -1 or null events
     * sends nothing.
     */
    private void flushEventQueue()
    {
        if (mEventStore != null) {
            mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
                @Override
                public void onResult(AnalyticsEventStore.EventsResult result) {
                    if (result.highestEventNumber != -1 && result.events != null) {
                        sendEvents(result.events, result.highestEventNumber);
                    } else {
                        Log.verbose("No events to send.");
                    }
                }
            });
        } else {
            Log.warn("Event store does not exist");
        }
    }

    /**
     * Maps the upload status to what happens to the stored events, using the hundreds digit. For
     * example, 204 / 100 = 2 deletes events up to highestEventNumber. 401 clears the whole store
     * and fetches a new token once clearing completes. Other 4xx codes, such as 400, are reported
     * and their events deleted, so they are not resent. Anything else leaves the events stored for
     * the next timer tick.
     */
    private void onEventsSent(int statusCode, long highestEventNumber, @Nullable Exception exception) {
        if (mEventStore != null) {
            switch (statusCode / 100) {
                case 2:
                    Log.debug("Events sent successfully.");
                    mEventStore.deleteEvents(highestEventNumber);
                    return;
                case 4:
                    if (statusCode == 401) {
                        Log.warn("Unauthorized. Deleting all events and token.");
                        if (exception != null) {
                            RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                        } else {
                            RichieErrorReporting.INSTANCE.sendErrorReport("Unauthorized token, status " + statusCode);
                        }
                        mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                            @Override
                            public void onComplete() {
                                mUserTokenDownloader.fetchUserToken();
                            }
                        });
                    } else {
                        Log.warn("Error sending data, status code: " + statusCode);
                        if (exception != null) {
                            RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                        } else {
                            RichieErrorReporting.INSTANCE.sendErrorReport("Error sending events, status " + statusCode);
                        }
                        // Errors on the client side mean that we should delete the events.
                        mEventStore.deleteEvents(highestEventNumber);
                    }
                    break;
                // A status of 0, as from a failed connection, divides to 0 and lands here. The
                // events are kept and no error report is sent.
                default:
                    Log.warn("Server error sending data, status code: " + statusCode);
                    // Report errors to server if statusCode > 0, to avoid getting error reports
                    // because of poor network conditions.
                    if (exception != null && statusCode > 0) {
                        RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                    }
                    break;
            }
        } else {
            Log.warn("Event store does not exist.");
        }
    }

    /**
     * Builds a gzipped JSON POST to the proxy URL and carries highestEventNumber into the
     * completion, so onEventsSent knows which events this upload covered. If the URL is invalid or
     * gzipping fails, nothing is queued and the events stay in the store.
     */
    private void sendEvents(JSONObject events, final long highestEventNumber) {
        URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        URLDownload request = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        request.setRequestMethod(URLDownload.RequestMethod.POST);
        request.setContentType("application/json");
        byte[] uploadBytes = Helpers.getGzippedBytes(events.toString().getBytes(Charset.forName("UTF-8")));
        if (uploadBytes == null) {
            Log.error("Error gzipping events.");
            return;
        }
        request.setBytesToUpload(uploadBytes);
        request.setRequestHeader("Content-Encoding", "gzip");
        // Read timeout of 30 * 1000 = 30000 ms.
        request.setReadTimeout(30 * 1000);

        request.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, @Nullable Exception exception) {
                onEventsSent(download.getHttpStatusCode(), highestEventNumber, exception);
            }
        });
        mUrlDownloadQueue.queueDownload(request);
    }

    /**
     * Returns early when a timer is already running, so calling resume after start does not create
     * a second loop. The Handler is bound to the calling thread's looper, so uploads are triggered
     * on that thread.
     */
    private void startHandler() {
        if (mUploadHandler != null) {
            return;
        }

        mUploadHandler = AndroidVersionUtils.currentLooperHandler();
        mUploadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushEventQueue();
                // Reschedules itself after each flush. The loop ends only when pause removes all
                // callbacks from the handler.
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        }, UPLOAD_TIMER_INTERVAL);
    }

    /**
     * Replays buffered token requests through getUserToken, which forwards them now that the store
     * exists, then drops the list.
     */
    private void updatePendingTokenListeners() {
        if (mPendingTokenListeners != null && mPendingTokenListeners.size() > 0) {
            for (IAnalyticsUserTokenDownloader.TokenListener listener : mPendingTokenListeners) {
                getUserToken(listener);
            }
        }

        // The pending listeners have been handed to the event store
        mPendingTokenListeners = null;
    }

    // IAnalyticsLogger Methods

    @Override
    public void addAnalyticsEvent(Event eventInfo) {
        // Before the store exists, events are buffered in arrival order. Afterwards they go to the
        // store's background add.
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<>();
            }
            mPendingEvents.add(eventInfo);
        } else {
            mEventStore.addEventInBackground(eventInfo);
        }
    }

    /**
     * Uses the same buffering pattern as addAnalyticsEvent: the listener is served by the event
     * store, or queued until start sets one.
     */
    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        if (mEventStore != null) {
            mEventStore.getUserToken(listener);
        } else {
            // Wait until the event store is available to request the token
            if (mPendingTokenListeners == null) {
                mPendingTokenListeners = new ArrayList<>();
            }

            mPendingTokenListeners.add(listener);
        }
    }

    // Other Methods

    public void invalidate() {
        pause(); // stops the upload timer and uploads everything in the event store
    }

    /**
     * Removes every callback posted on the handler and nulls it, so a later startHandler creates a
     * new timer. It then performs one final upload if the store exists.
     */
    public void pause() {
        if (mUploadHandler != null) {
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }
        if (mEventStore != null) {
            flushEventQueue();
        }
    }

    public void resume() {
        startHandler();
    }

    /**
     * Each call builds a new event store and replaces the current one on the main executor.
     * Replaying token listeners before events only affects the order of requests sent to the
     * store.
     */
    public void start(final Context c)
    {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AnalyticsEventStore eventStore = new AnalyticsEventStore(
                    c,
                    mMainExecutor,
                    mBackgroundExecutor,
                    mApplicationIdentifier,
                    mUserTokenDownloader);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mEventStore = eventStore;

                        updatePendingTokenListeners();
                        addPendingEvents();

                        startHandler();
                    }
                });
            }
        });
    }
}
