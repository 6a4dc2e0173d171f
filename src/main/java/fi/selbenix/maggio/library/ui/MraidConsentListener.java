/*
 * Handles events from an MRAID web view used for privacy consent. A Close event runs the close
 * callback given to the constructor. A SetConsent event's JSON is parsed into consent strings and
 * a list of vendor keys, which are handed to PrivacyPolicyConsent. Resource requests go through
 * the shared URL interceptor from Provider, and the remaining listener callbacks do nothing.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MraidConsentListener implements MraidWebViewWrapper.Listener {

    private final PrivacyPolicyConsent privacyPolicyConsent;
    private final Function0<Unit> onCloseCallback;

    /**
     * privacyPolicyConsent may be null; consent events are then parsed but nothing is stored.
     */
    public MraidConsentListener(PrivacyPolicyConsent privacyPolicyConsent, @NonNull Function0<Unit> onClose) {
        this.privacyPolicyConsent = privacyPolicyConsent;
        onCloseCallback = onClose;
    }

    /**
     * Returning false lets the web view load every URL itself.
     */
    @Override
    public boolean contentInterceptedByClient(@NonNull String url) {
        return false;
    }

    @Override
    public void onConsoleMessage(String message) {

    }

    @Override
    public void onEventReceived(String eventName, String data) {

    }

    @Override
    public void onHideCustomView(@NonNull WebView view) {

    }

    @Override
    public void onLinkClicked(String url) {

    }

    @Override
    public void onMraidAppEvent(@NonNull MraidAppEvent event) {
        // Other event types are ignored.
        if (event instanceof MraidAppEvent.Close) {
            onCloseCallback.invoke();
        } else if (event instanceof MraidAppEvent.SetConsent) {
            try {
                JSONObject consent = new JSONObject(((MraidAppEvent.SetConsent) event).getConsentJson());
                // JSON without a "consent" object is ignored, so stored consent is left unchanged.
                if (consent.has("consent")) {
                    JSONObject consentData = consent.getJSONObject("consent");
                    // Missing fields become empty strings rather than failing, so partial consent
                    // JSON is still stored.
                    String tcString = consentData.optString("iabTcString", "");
                    String usString = consentData.optString("iabUsString", "");
                    String gppString = consentData.optString("iabGppString", "");
                    String gppSid = consentData.optString("iabGppSid", "");
                    // A missing or non-array "keys" value becomes an empty list. For ["a","b"] the
                    // loop copies both strings and setConsentData receives [a, b].
                    JSONArray array = consentData.optJSONArray("keys");
                    if (array == null) {
                        array = new JSONArray();
                    }
                    String[] vendorKeysArray = new String[array.length()];
                    for (int i = 0; i < vendorKeysArray.length; i++) {
                        vendorKeysArray[i] = array.getString(i);
                    }
                    List<String> vendorKeys = ArraysKt.toList(vendorKeysArray);
                    if (privacyPolicyConsent != null) {
                        privacyPolicyConsent.setConsentData(tcString, usString, gppString, gppSid, vendorKeys);
                    }
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    @Override
    public void onPageCommitVisible(@NonNull WebView webView, @NonNull String url) {

    }

    @Override
    public void onProgressChanged(@NonNull WebView view, int newProgress) {

    }

    @Override
    public void onShowCustomView(@NonNull WebView view, @NonNull View customView, @NonNull WebChromeClient.CustomViewCallback callback) {

    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    @Override
    public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onWebViewLoaded(boolean isMraid) {

    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull WebResourceRequest request) {
        // Every request is passed to the app-wide URL interceptor; a null result lets the web view
        // load the resource itself.
        return Provider.INSTANCE.getStatic().getUrlInterceptor().interceptRequest(request);
    }

    /**
     * Returning false keeps the web view's normal URL-loading override handling.
     */
    @Override
    public boolean skipOverrideUrlLoading(@NonNull View view, @NonNull String url) {
        return false;
    }
}
