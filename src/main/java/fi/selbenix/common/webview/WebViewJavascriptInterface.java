/*
 * Exposes three postMessage overloads to page script through @JavascriptInterface. Each one
 * forwards its arguments unchanged to the matching postMessageOnUiThread, so handling runs on the
 * main thread.
 */
package fi.selbenix.common.webview;

import android.webkit.JavascriptInterface;

public class WebViewJavascriptInterface extends RichieJavascriptInterface {

    @JavascriptInterface
    public void postMessage(String messageName) { postMessageOnUiThread(messageName); }

    @JavascriptInterface
    public void postMessage(String messageName, String messageArgumentsJSON) { postMessageOnUiThread(messageName, messageArgumentsJSON); }

    @JavascriptInterface
    public void postMessage(String messageName, String messageArgumentsJSON, String messageReference) { postMessageOnUiThread(messageName, messageArgumentsJSON, messageReference); }

}
