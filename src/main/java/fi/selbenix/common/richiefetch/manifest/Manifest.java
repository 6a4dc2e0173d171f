package fi.selbenix.common.richiefetch.manifest;

import java.util.Collections;
import java.util.List;

/**
 * The set of files that a download puts into its destination folder. ManifestParser describes the
 * JSON it is read from.
 */
public class Manifest {

	/**
	 * One file: where it is downloaded from, its unique name (the same name means the same
	 * content), its path under the destination folder and its size in bytes (-1 when unknown).
	 */
	public static class Entry {

		private final String mUrl;
		private final String mName;
		private final String mPath;
		private final long mSize;

		public Entry(String url, String name, String path, long size) {
			mUrl = url;
			mName = name;
			mPath = path;
			mSize = size;
		}

		public String getUrl() {
			return mUrl;
		}

		public String getName() {
			return mName;
		}

		public String getPath() {
			return mPath;
		}

		public long getSize() {
			return mSize;
		}

	}

	private final List<Entry> mEntries;

	public Manifest(List<Entry> entries) {
		mEntries = Collections.unmodifiableList(entries);
	}

	public List<Entry> getEntries() {
		return mEntries;
	}

}
