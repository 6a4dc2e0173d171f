/*
 * Base for objects exposed to page JavaScript. Each postMessageOnUiThread overload queues a call
 * to the matching messageReceived overload on the main thread. The overloads here do nothing, so a
 * subclass overrides only the arity it handles.
 */
package fi.selbenix.common.webview;

import android.os.Handler;
import android.os.Looper;

class RichieJavascriptInterface {

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread calls
     * post, including the WebView's JavaScript bridge thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public RichieJavascriptInterface() {}

    public void messageReceived(String messageName) {}
    public void messageReceived(String messageName, String messageArgumentsJSON) {}
    public void messageReceived(String messageName, String messageArgumentsJSON, String messageReference) {}

    public void postMessageOnUiThread(final String messageName) {
        mHandler.post(() -> messageReceived(messageName));
    }

    public void postMessageOnUiThread(final String messageName, final String messageArgumentsJSON) {
        mHandler.post(() -> messageReceived(messageName, messageArgumentsJSON));
    }

    public void postMessageOnUiThread(final String messageName, final String messageArgumentsJSON, final String messageReference) {
        mHandler.post(() -> messageReceived(messageName, messageArgumentsJSON, messageReference));
    }

}
