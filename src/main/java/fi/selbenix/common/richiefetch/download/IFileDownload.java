package fi.selbenix.common.richiefetch.download;

/**
 * One file download. start reports to the listener; cancel stops it, and a cancelled download
 * reports nothing more.
 */
public interface IFileDownload {

	void start(FileDownloadListener listener);

	void cancel();

}
