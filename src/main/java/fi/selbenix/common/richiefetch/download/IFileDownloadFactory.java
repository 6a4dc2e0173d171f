package fi.selbenix.common.richiefetch.download;

/**
 * Makes the download of one URL into destinationPath. With allowRetry, failed attempts are
 * retried.
 */
public interface IFileDownloadFactory {

	IFileDownload getFileDownload(String url, String destinationPath, boolean allowRetry);

}
