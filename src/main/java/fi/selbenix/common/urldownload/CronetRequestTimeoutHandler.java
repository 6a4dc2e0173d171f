/*
 * Cancels a Cronet request when the connect, read or call timeouts from URLDownload run out. The
 * timers are Handlers on the main looper. enableTimeouts arms the connect and call timers when the
 * request starts. Each didReceiveResponse, didStartReading or didRead clears all timers and
 * re-arms the read and call timers. didComplete clears them all. If any timer fires, timeout marks
 * the download as timed out and cancels the request.
 */
package fi.selbenix.common.urldownload;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.HandlerExtensionsKt;

import kotlin.Unit;

import org.chromium.net.UrlRequest;

public final class CronetRequestTimeoutHandler {

    private UrlRequest request;

    private Handler connectTimeoutHandler;

    private Handler readTimeoutHandler;

    private Handler callTimeoutHandler;

    /**
     * Resets the download's timeout flag so that a value left over from an earlier attempt does
     * not remain.
     */
    public CronetRequestTimeoutHandler(final URLDownload urlDownload) {
        this.urlDownload = urlDownload;

        this.urlDownload.setDidTimeout(false);
    }

    private final URLDownload urlDownload;

    /**
     * Must be called after the request is started, so that the connect timer measures from the
     * start. The read timer is not armed here; it is armed only once data arrives.
     */
    public final void enableTimeouts(final UrlRequest request) {
        this.request = request;

        connectTimeoutHandler = new Handler(Looper.getMainLooper());
        readTimeoutHandler = new Handler(Looper.getMainLooper());
        callTimeoutHandler = new Handler(Looper.getMainLooper());

        final Handler connectHandler = this.connectTimeoutHandler;
        if (connectHandler != null) {
            // Example: with a connect timeout of 10000 ms and no response within 10 s,
            // onConnectTimeout runs and cancels the request.
            HandlerExtensionsKt.postDelayed(connectHandler, getConnectTimeout(), () -> onConnectTimeout(this));
        }

        Handler callHandler = this.callTimeoutHandler;
        if (callHandler != null) {
            HandlerExtensionsKt.postDelayed(callHandler, getCallTimeout(),
                    () -> onCallTimeout(this));
        }
    }

    /**
     * The first response counts as data, which stops the connect timer and starts the read timer.
     */
    public final void didReceiveResponse() {
        this.didReceiveData();
    }

    public final void didStartReading() {
        this.didReceiveData();
    }

    public final void didRead() {
        this.didReceiveData();
    }

    // Restarts the read and call timeouts whenever data arrives
    private final void didReceiveData() {
        // Clearing first removes the connect timer and stops timers from piling up. Each data
        // event therefore leaves exactly one read timer and one call timer pending.
        this.clearTimeouts();

        Handler handler = this.readTimeoutHandler;
        if (handler != null) {
           HandlerExtensionsKt.postDelayed(handler, getReadTimeout(), () -> onReadTimeout(this));
        }

        handler = this.callTimeoutHandler;
        if (handler != null) {
           // The call timer is restarted here, so it measures from the most recent data rather
           // than from the start of the request.
           HandlerExtensionsKt.postDelayed(handler, getCallTimeout(), () -> onCallTimeoutAfterData(this));
        }
    }

    public final void didComplete() {
        // Cancels all pending timers but keeps the handlers, so a later data event could re-arm
        // them.
        clearTimeouts();
    }

    private final long getConnectTimeout() {
        return urlDownload.getConnectTimeout();
    }

    private final long getReadTimeout() {
        return this.urlDownload.getReadTimeout();
    }

    private final long getCallTimeout() {
        return this.urlDownload.getCallTimeout();
    }

    private final void clearTimeouts() {
        Handler handler = this.connectTimeoutHandler;
        if (handler != null) {
            // A null token removes every callback and message posted to this handler.
            handler.removeCallbacksAndMessages((Object) null);
        }

        handler = this.readTimeoutHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages((Object) null);
        }
        handler = this.callTimeoutHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages((Object) null);
        }
    }

    private final void timeout() {
        Log.debug(CronetRequestTimeoutHandler::timeoutMessage);
        this.clearTimeouts();
        // Nulling the handlers means any later data callbacks for the cancelled request cannot arm
        // new timers.
        this.connectTimeoutHandler = null;
        this.readTimeoutHandler = null;
        this.callTimeoutHandler = null;

        // Set before cancel, so code that reacts to the cancellation can tell a timeout apart from
        // other failures.
        this.urlDownload.setDidTimeout(true);
        UrlRequest currentRequest = this.request;
        if (currentRequest != null) {
            currentRequest.cancel();
        }

        this.request = null;
    }

    private static final String timeoutMessage() {
        return "Request timed out.";
    }

    private static final Unit onConnectTimeout(final CronetRequestTimeoutHandler handler) {
        handler.timeout();
        return Unit.INSTANCE;
    }

    private static final Unit onCallTimeout(CronetRequestTimeoutHandler handler) {

        handler.timeout();
        return Unit.INSTANCE;
    }

    private static final Unit onReadTimeout(CronetRequestTimeoutHandler handler) {
        handler.timeout();
        return Unit.INSTANCE;
    }

    private static final Unit onCallTimeoutAfterData(CronetRequestTimeoutHandler handler) {
        handler.timeout();
        return Unit.INSTANCE;
    }
}
