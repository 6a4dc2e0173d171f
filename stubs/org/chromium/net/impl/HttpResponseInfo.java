// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the UrlResponseInfo of one
// response (a redirect or the final one), read from the connection's status line and header fields.
package org.chromium.net.impl;

import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.chromium.net.UrlResponseInfo;

final class HttpResponseInfo extends UrlResponseInfo {

    private final List<String> urlChain;
    private final int statusCode;
    private final String statusText;
    private final String protocol;
    private final List<Map.Entry<String, String>> headers;
    private final Map<String, List<String>> headerMap;
    /** Grows while the body is read; the request updates it before each callback. */
    private volatile long receivedByteCount;

    private HttpResponseInfo(List<String> urlChain, int statusCode, String statusText, String protocol,
            List<Map.Entry<String, String>> headers) {
        this.urlChain = Collections.unmodifiableList(new ArrayList<>(urlChain));
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.protocol = protocol;
        this.headers = Collections.unmodifiableList(headers);
        // Header names are matched without regard to case, as HTTP defines them.
        Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> header : headers) {
            map.computeIfAbsent(header.getKey(), k -> new ArrayList<>()).add(header.getValue());
        }
        map.replaceAll((name, values) -> Collections.unmodifiableList(values));
        this.headerMap = Collections.unmodifiableMap(map);
    }

    /**
     * Reads the response that the connection has received. The header fields are taken by index, so
     * they keep the order and repetition of the wire; index 0 is the status line (no key).
     */
    static HttpResponseInfo of(HttpURLConnection connection, List<String> urlChain, long receivedBefore) throws java.io.IOException {
        int statusCode = connection.getResponseCode();
        String statusText = connection.getResponseMessage();
        String statusLine = "";
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        long headerBytes = 2; // the blank line that ends the header block
        for (int i = 0; ; i++) {
            String value = connection.getHeaderField(i);
            if (value == null) {
                break;
            }
            String key = connection.getHeaderFieldKey(i);
            if (key == null) {
                if (i == 0) {
                    statusLine = value;
                    headerBytes += value.length() + 2;
                }
                continue;
            }
            headers.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
            headerBytes += key.length() + 2 + value.length() + 2;
        }
        int space = statusLine.indexOf(' ');
        String protocol = statusLine.startsWith("HTTP/") && space > 0 ? statusLine.substring(0, space).toLowerCase() : "";
        HttpResponseInfo info = new HttpResponseInfo(urlChain, statusCode, statusText == null ? "" : statusText, protocol, headers);
        info.receivedByteCount = receivedBefore + headerBytes;
        return info;
    }

    void setReceivedByteCount(long count) {
        receivedByteCount = count;
    }

    @Override
    public String getUrl() {
        return urlChain.get(urlChain.size() - 1);
    }

    @Override
    public List<String> getUrlChain() {
        return urlChain;
    }

    @Override
    public int getHttpStatusCode() {
        return statusCode;
    }

    @Override
    public String getHttpStatusText() {
        return statusText;
    }

    @Override
    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        return headers;
    }

    @Override
    public Map<String, List<String>> getAllHeaders() {
        return headerMap;
    }

    /** There is no HTTP cache in this stand-in (see HttpEngineBuilder.enableHttpCache). */
    @Override
    public boolean wasCached() {
        return false;
    }

    /** The protocol of the status line, lower case ("http/1.1"); HttpURLConnection speaks no other. */
    @Override
    public String getNegotiatedProtocol() {
        return protocol;
    }

    /** HttpURLConnection does not tell which proxy it used. */
    @Override
    public String getProxyServer() {
        return null;
    }

    /** Status line, header and body bytes as read, a lower bound of what came over the network. */
    @Override
    public long getReceivedByteCount() {
        return receivedByteCount;
    }

    @Override
    public String toString() {
        return "UrlResponseInfo[" + getUrl() + "]: urlChain = " + urlChain + ", httpStatus = " + statusCode + " "
                + statusText + ", headers = " + headers + ", negotiatedProtocol = " + protocol
                + ", receivedByteCount = " + receivedByteCount;
    }
}
