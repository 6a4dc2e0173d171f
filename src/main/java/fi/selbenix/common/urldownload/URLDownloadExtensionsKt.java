/*
 * Writes a ContentType's type name into the Accept header or the content type of a URLDownload,
 * and an etag into If-None-Match; a null etag removes that header.
 */
package fi.selbenix.common.urldownload;

public final class URLDownloadExtensionsKt {
    public static final void setAccept(URLDownload download, ContentType contentType) {
        download.setRequestHeader("Accept", contentType.getTypeName());
    }

    public static final void setContentType(URLDownload download, ContentType contentType) {
        download.setContentType(contentType.getTypeName());
    }

    public static final void setIfNoneMatch(URLDownload download, String etag) {
        download.setRequestHeader("If-None-Match", etag);
    }
}
