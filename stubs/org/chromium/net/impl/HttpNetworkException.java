// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the NetworkException
// that a request's onFailed receives when the network part fails (an IOException of the connection).
package org.chromium.net.impl;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import org.chromium.net.NetworkException;

final class HttpNetworkException extends NetworkException {

    private final int errorCode;
    private final int internalErrorCode;

    HttpNetworkException(String message, Throwable cause, int errorCode, int internalErrorCode) {
        super(message, cause);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    /**
     * Sorts an IOException of HttpURLConnection into the API's error codes. The internal codes are
     * Chromium's public net error numbers for the same conditions; anything else is ERROR_OTHER.
     */
    static HttpNetworkException from(IOException e, boolean connected) {
        if (e instanceof UnknownHostException) {
            return create(e, ERROR_HOSTNAME_NOT_RESOLVED, -105, "ERR_NAME_NOT_RESOLVED");
        }
        if (e instanceof NoRouteToHostException) {
            return create(e, ERROR_ADDRESS_UNREACHABLE, -109, "ERR_ADDRESS_UNREACHABLE");
        }
        if (e instanceof ConnectException) {
            return create(e, ERROR_CONNECTION_REFUSED, -102, "ERR_CONNECTION_REFUSED");
        }
        if (e instanceof SocketTimeoutException) {
            return connected
                    ? create(e, ERROR_TIMED_OUT, -7, "ERR_TIMED_OUT")
                    : create(e, ERROR_CONNECTION_TIMED_OUT, -118, "ERR_CONNECTION_TIMED_OUT");
        }
        String message = String.valueOf(e.getMessage()).toLowerCase();
        if (e instanceof SocketException && message.contains("reset")) {
            return create(e, ERROR_CONNECTION_RESET, -101, "ERR_CONNECTION_RESET");
        }
        if (e instanceof EOFException || message.contains("unexpected end of file")) {
            return create(e, ERROR_CONNECTION_CLOSED, -100, "ERR_CONNECTION_CLOSED");
        }
        return create(e, ERROR_OTHER, -2, "ERR_FAILED");
    }

    private static HttpNetworkException create(IOException cause, int errorCode, int internalErrorCode, String name) {
        return new HttpNetworkException("Exception in request: net::" + name + " (" + cause + ")", cause, errorCode, internalErrorCode);
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int getCronetInternalErrorCode() {
        return internalErrorCode;
    }

    /** Transient failures, where a new attempt right away may go through. */
    @Override
    public boolean immediatelyRetryable() {
        switch (errorCode) {
            case ERROR_NETWORK_CHANGED:
            case ERROR_TIMED_OUT:
            case ERROR_CONNECTION_CLOSED:
            case ERROR_CONNECTION_TIMED_OUT:
            case ERROR_CONNECTION_RESET:
                return true;
            default:
                return false;
        }
    }
}
