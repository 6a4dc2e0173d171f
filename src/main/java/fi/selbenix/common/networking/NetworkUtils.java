/*
 * Small string helpers for HTTP requests: a Basic authorization header value, and a query string
 * built from key/value pairs.
 */
package fi.selbenix.common.networking;

import android.util.Base64;

import fi.selbenix.common.extensions.QueryKeyValuePair;

import java.util.Iterator;
import java.util.List;

import kotlin.text.Charsets;

public final class NetworkUtils {
    public static final String BASIC_AUTH_PREFIX = "Basic ";

    public static final String encodeBasicAuthorization(String clientId, String clientSecret) {
        // Base64.NO_WRAP uses the standard alphabet, so the header value has no line breaks.
        return BASIC_AUTH_PREFIX + Base64.encodeToString((clientId + ':' + clientSecret).getBytes(Charsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Joins the pairs in list order with "&" and adds "=value" only when the value is non-null,
     * with no percent-encoding. For example, [("a","1"),("b",null)] gives "a=1&b", and an empty
     * list gives an empty string.
     */
    public static final String queryStringFromQueryParams(List<QueryKeyValuePair> queryKeyValuePairs) {
        String result = "";
        for (Iterator<QueryKeyValuePair> it = queryKeyValuePairs.iterator(); it.hasNext(); ) {
            QueryKeyValuePair pair = it.next();
            String name = pair.component1();
            String value = pair.component2();
            String prefix = result.length() > 0 ? "&" : "";
            result = result + prefix + name;
            if (value != null) {
                result = result + '=' + value;
            }
        }
        return result;
    }
}
