/*
 * Runs an HTTP request described by a JSON object and returns the outcome as a JSON string through
 * a Callback. handleNativeRequest reads "url" and an optional "options" object with method, body
 * and headers, then queues a download. On completion, wrapResponse produces
 * {"response":{"status":..,"body":..}} on success or {"error":..} on failure.
 */
package fi.selbenix.ads;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/* package */
class MraidNativeRequest {

    private final IUrlDownloadQueue mDownloadQueue;

    public MraidNativeRequest(IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    public interface Callback {
        void onCompletion(String response);
    }

    /**
     * On failure the status code and body are dropped and only a "network error" object is
     * returned. With org.json, putting a null body removes the key, so a null response body yields
     * a "response" object without "body". Null is returned only if building the error object
     * itself throws.
     */
    private static String wrapResponse(boolean success, int statusCode, String body)
    {
        if (success) {
            try {
                JSONObject statusJSONObject = new JSONObject();
                statusJSONObject.put("status", statusCode);
                statusJSONObject.put("body", body);

                JSONObject responseJSONObject = new JSONObject();
                responseJSONObject.put("response", statusJSONObject);

                return responseJSONObject.toString();
            } catch (JSONException e) {
                // If JSONObject conversion fails, log exception and return error response.
                Log.error(e);
                try {
                    JSONObject errorJSONObject = new JSONObject();
                    errorJSONObject.put("error", "could not create response json");
                    return errorJSONObject.toString();
                } catch (JSONException jsonException) {
                    // If error JSONObject conversion fails, log exception and return null.
                    Log.error(jsonException);
                    return null;
                }
            }
        } else {
            try {
                JSONObject errorJSONObject = new JSONObject();
                errorJSONObject.put("error", "network error");
                return errorJSONObject.toString();
            } catch (JSONException jsonException) {
                // If error JSONObject conversion fails, log exception and return null.
                Log.error(jsonException);
                return null;
            }
        }
    }

    /**
     * optString returns an empty string for a missing "url", and new URL then throws. In that
     * case, or with any malformed URL, the error is logged and completion is never called.
     */
    public void handleNativeRequest(JSONObject jsonObject, final Callback completion) {
        String urlString = jsonObject.optString("url");

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException mue) {
            // If URL conversion fails, log exception and return without calling completion
            Log.error(mue);
            return;
        }
        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        JSONObject optionsJSONObject = jsonObject.optJSONObject("options");
        if (optionsJSONObject == null) {
            optionsJSONObject = new JSONObject();
        }
        // A missing key gives an empty string. An empty or unrecognised method matches no case, so
        // the download keeps its default method.
        String method = optionsJSONObject.optString("method");
        if (method != null) {
            switch (method) {
                case "GET":
                    download.setRequestMethod(URLDownload.RequestMethod.GET);
                    break;
                case "POST":
                    download.setRequestMethod(URLDownload.RequestMethod.POST);
                    break;
                case "DELETE":
                    download.setRequestMethod(URLDownload.RequestMethod.DELETE);
            }
        }

        // A missing "body" key yields an empty string, so zero bytes are set for upload. getBytes
        // encodes with the platform default charset.
        String body = optionsJSONObject.optString("body");
        if (body != null) {
            download.setBytesToUpload(body.getBytes());
        }

        // Each header value is read with optString, so numbers or booleans are sent as their
        // string form.
        JSONObject headers = optionsJSONObject.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> iterator = headers.keys();
            while (iterator.hasNext()) {
                String header = iterator.next();
                download.setRequestHeader(header, headers.optString(header));
            }
        }

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, @Nullable Exception exception) {
                // The status code is read even on failure, but wrapResponse ignores it when
                // success is false.
                int httpStatusCode = urlDownload.getHttpStatusCode();
                String response = wrapResponse(success, httpStatusCode, urlDownload.getResponseAsUTF8String());
                completion.onCompletion(response);
            }
        });

        mDownloadQueue.queueDownload(download);
    }
}
