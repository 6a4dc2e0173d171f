package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.Nullable;

import fi.selbenix.common.files.AtomicFileDataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Keeps a downloaded manifest on disk: a JSON object holding the manifest's data as it was
 * downloaded ("manifest") and the base URL its relative URLs resolve against ("baseUrl").
 */
public final class ManifestPersistence {

	private static final String KEY_MANIFEST = "manifest";
	private static final String KEY_BASE_URL = "baseUrl";

	private ManifestPersistence() {
	}

	/**
	 * @return the manifest saved at path, or null when there is none or it cannot be read.
	 */
	@Nullable
	public static Manifest parseManifestFromPath(String path) {
		String stored = new AtomicFileDataStore(new File(path)).read();
		if (stored == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(stored);
			return ManifestParser.parseManifest(json.getString(KEY_MANIFEST), json.optString(KEY_BASE_URL, null));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Saves the manifest's data at path, replacing what was there.
	 */
	public static boolean writeManifestData(String manifestData, String baseUrl, String path) {
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_MANIFEST, manifestData);
			json.put(KEY_BASE_URL, baseUrl);
			return new AtomicFileDataStore(new File(path)).write(json.toString());
		} catch (JSONException e) {
			return false;
		}
	}

}
