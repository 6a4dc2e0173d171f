/*
 * Wraps a Cronet UrlRequest so it can be cancelled through the Cancelable interface.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.interfaces.Cancelable;

import org.chromium.net.UrlRequest;

public final class CancelableCronetRequest implements Cancelable {

    private boolean isCanceled = false;

    private final UrlRequest request;

    public CancelableCronetRequest(UrlRequest request) {
        this.request = request;
    }

    @Override
    public boolean isCanceled() {
        // True only after cancel was called on this wrapper; cancelling the request directly does
        // not change it.
        return isCanceled;
    }

    @Override
    public void cancel() {
        this.request.cancel();
        isCanceled = true;
    }
}
