package fi.selbenix.common.richiefetch.download;

/**
 * Told of the course of an IFileDownload. The status code is the HTTP status of the response, or
 * another code (0, -1) where the file did not come from a response.
 */
public interface FileDownloadListener {

	void onStart(IFileDownload download);

	void onDownloadProgress(IFileDownload download, long receivedBytes, long totalBytes);

	void onSucceedDownloadToPath(IFileDownload download, String filePath, int statusCode);

	void onFailedDownload(IFileDownload download, int statusCode, Exception failException);

}
