// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the CallbackException
// that a request's onFailed receives when the caller's UrlRequest.Callback or UploadDataProvider threw.
package org.chromium.net.impl;

import org.chromium.net.CallbackException;

final class HttpCallbackException extends CallbackException {

    HttpCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
