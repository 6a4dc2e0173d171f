/*
 * Helpers for WebView resource requests. One renders a request's URL, method, headers and frame
 * flags as one readable string. The other picks a MIME type from a URL's file extension, with
 * fixed fallbacks.
 */
package fi.selbenix.maggio.library.news;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;

import java.util.Locale;

public final class LocalAssetUrlInterceptorKt {
    public static final String debugString(WebResourceRequest webResourceRequest) {
        return "WebResourceRequest(url=" + webResourceRequest.getUrl() + ", method=" + webResourceRequest.getMethod() + ", requestHeaders=" + webResourceRequest.getRequestHeaders() + ", isForMainFrame=" + webResourceRequest.isForMainFrame() + ", isRedirect=" + webResourceRequest.isRedirect() + ")";
    }

    public static final String mimeType(String urlString, MimeTypeMap mimeTypeMap) {
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(urlString);
        if (fileExtensionFromUrl != null) {
            // Lowercasing with Locale.ROOT avoids locale-specific case rules, so an extension such
            // as OTF is looked up as otf.
            String lowerCase = fileExtensionFromUrl.toLowerCase(Locale.ROOT);
            String mimeTypeFromExtension = mimeTypeMap.getMimeTypeFromExtension(lowerCase);
            if (mimeTypeFromExtension != null) {
                return mimeTypeFromExtension;
            }
            // Used only when the map knows no type. For example, "font.otf" gives
            // application/font-sfnt, "app.js" gives application/javascript, and anything else
            // gives application/octet-stream.
            return lowerCase.equals("js") ? "application/javascript" : (lowerCase.equals("ttf") || lowerCase.equals("otf")) ? "application/font-sfnt" : "application/octet-stream";
        }
        return "application/octet-stream";
    }
}
