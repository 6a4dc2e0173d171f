/*
 * Collects a Uri's query parameters into an insertion-ordered map of name to value. It returns
 * null, after logging, when the names cannot be read. For a repeated name, Uri.getQueryParameter
 * yields the first value.
 */
package fi.selbenix.maggio.library.news.paywall;

import android.net.Uri;

import fi.selbenix.common.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchaseFlowWebViewCallbacksKt {
    public static final Map<String, String> getQueryParameters(Uri uri) {
        Set<String> queryParameterNames;
        try {
            // Android throws here for opaque URIs such as mailto: ones, which ends in the null
            // result below.
            queryParameterNames = uri.getQueryParameterNames();
        } catch (Throwable th) {
            Log.warn(th);
            queryParameterNames = null;
        }
        if (queryParameterNames == null) {
            return null;
        }
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        for (String str : queryParameterNames) {
            String queryParameter = uri.getQueryParameter(str);
            if (queryParameter != null) {
                linkedHashMap.put(str, queryParameter);
            }
        }
        return linkedHashMap;
    }
}
