package fi.selbenix.common.richiefetch.download;

/**
 * Makes the download of one file of a manifest into destinationPath. fileName is the file's unique
 * name in the manifest (the same name means the same content) and fileSize its size in bytes, -1
 * when unknown.
 */
public interface IManifestFileDownloadFactory {

	IFileDownload getFileDownload(String fileUrl, String fileName, long fileSize, String destinationPath, boolean allowRetry);

}
