/*
 * Requests a refreshed authorization token from a server endpoint, stores it on the user profile
 * and reports the outcome through a single-argument completion callback. refresh builds the
 * request URL with an identifier from the supplied provider, sends the profile's current
 * authorization as a header on a POST download, and queues it. The download's listener decodes the
 * body as UTF-8 JSON and reads "refreshed_token" through getJSONResponse and getAuthToken; both
 * helpers turn parse failures into null. The callback receives Boolean.TRUE only after a token has
 * been stored, and the early exits and rejected responses pass Boolean.FALSE.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.ServerAddresses;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.library.UserProfile;

import java.net.URL;
import java.nio.charset.Charset;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationTokenRefresher {
    public static final int $stable = 8;
    private final Function0<String> authorizationIdentifierProvider;
    private final IUrlDownloadQueue downloadQueue;
    private final UserProfile userProfile;

    public AuthorizationTokenRefresher(IUrlDownloadQueue downloadQueue, UserProfile userProfile, Function0<String> authorizationIdentifierProvider) {
        this.downloadQueue = downloadQueue;
        this.userProfile = userProfile;
        this.authorizationIdentifierProvider = authorizationIdentifierProvider;
    }

    /**
     * Yields null both for a null object and when "refreshed_token" is missing, so the listener
     * only has to check the result for null.
     */
    private final String getAuthToken(JSONObject json) {
        try {
            if (json != null) {
                return json.getString("refreshed_token");
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null body, or text that is not a JSON object, yields null rather than throwing.
     */
    private final JSONObject getJSONResponse(String body) {
        try {
            if (body != null) {
                return new JSONObject(body);
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    public final void refresh(Function1 completion) {
        URL url;
        // Any exception while building the URL, including one thrown by the identifier provider,
        // is logged and reported as failure before any download is created.
        try {
            url = new URL(ServerAddresses.url("https://appdata.sdkhost.example/auth/v1/refreshtoken") + "?identifier=" + this.authorizationIdentifierProvider.invoke());

        } catch (Exception e) {
            Log.error(e);
            completion.invoke(Boolean.FALSE);
            return;
        }
        URLDownload downloadToMemory = this.downloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        downloadToMemory.setRequestMethod(URLDownload.RequestMethod.POST);
        String authorization = this.userProfile.getAuthorization();
        // With no current authorization nothing is sent, and the callback runs at once with FALSE
        // instead of later from the download queue.
        if (authorization != null) {
            downloadToMemory.setRequestHeader("Authorization", authorization);
        } else {
            Log.error("There is no authorization to be refreshed");
            completion.invoke(Boolean.FALSE);
            return;
        }
        downloadToMemory.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                // Only status 200 or 206 counts as success; for example, a 401 that still returns
                // a body reports FALSE without the body being read.
                if (!success || !(download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                    completion.invoke(Boolean.FALSE);
                    return;
                }
                String body = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                JSONObject response = AuthorizationTokenRefresher.this.getJSONResponse(body);
                String authToken = AuthorizationTokenRefresher.this.getAuthToken(response);
                if (authToken != null) {
                    // The token is stored before the callback runs, so code in the completion
                    // already sees the new authorization on the profile.
                    AuthorizationTokenRefresher.this.userProfile.setTokenAuthorization(authToken);
                    completion.invoke(Boolean.TRUE);
                    return;
                }
                completion.invoke(Boolean.FALSE);
            }
        });
        // Queued only after the method, header and listener are set, so the completion cannot be
        // missed.
        this.downloadQueue.queueDownload(downloadToMemory);
    }
}
