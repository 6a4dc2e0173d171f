package fi.selbenix.common.richiefetch.manifest;

import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers which manifest each destination folder was filled from, so that a file another
 * download needs can be found on disk. A folder holds one manifest: registering another for it
 * replaces the first. Manifests saved on disk are remembered across runs in the data store, as
 * paths relative to the factory's root (folders outside that root are remembered for this run
 * only); ephemeral manifests, which exist only in memory, for this run only.
 *
 * Stored form: {"manifests": [{"manifest": {relative path}, "destination": {relative path}}]}, a
 * relative path in RelativePath's map form.
 */
public class ManifestRegistry {

	private static final String KEY_MANIFESTS = "manifests";
	private static final String KEY_MANIFEST = "manifest";
	private static final String KEY_DESTINATION = "destination";

	private static class Registration {

		final Manifest manifest;
		final String manifestPath;

		Registration(Manifest manifest, String manifestPath) {
			this.manifest = manifest;
			this.manifestPath = manifestPath;
		}

	}

	private final AtomicFileDataStore mDataStore;
	private final RelativePathFactory mRelativePathFactory;
	/**
	 * By absolute destination folder path. Null until loaded from the data store on first use.
	 */
	private Map<String, Registration> mRegistrations;

	public ManifestRegistry(AtomicFileDataStore dataStore, RelativePathFactory relativePathFactory) {
		mDataStore = dataStore;
		mRelativePathFactory = relativePathFactory;
	}

	public synchronized void registerManifestFromPath(String manifestPath, String destinationFolderPath) {
		Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
		if (manifest == null) {
			return;
		}
		registrations().put(new File(destinationFolderPath).getAbsolutePath(), new Registration(manifest, new File(manifestPath).getAbsolutePath()));
		save();
	}

	public synchronized void registerEphemeralManifest(Manifest manifest, String destinationFolderPath) {
		registrations().put(new File(destinationFolderPath).getAbsolutePath(), new Registration(manifest, null));
		save();
	}

	/**
	 * The paths where registered folders hold, or are to hold, the file of this name and size.
	 * Whether a file is there is for the caller to check.
	 */
	public synchronized List<String> pathsForFile(String fileName, long fileSize) {
		List<String> paths = new ArrayList<>();
		for (Map.Entry<String, Registration> registration : registrations().entrySet()) {
			for (Manifest.Entry entry : registration.getValue().manifest.getEntries()) {
				if (entry.getName().equals(fileName) && entry.getSize() == fileSize) {
					paths.add(new File(registration.getKey(), entry.getPath()).getAbsolutePath());
				}
			}
		}
		return paths;
	}

	private Map<String, Registration> registrations() {
		if (mRegistrations == null) {
			mRegistrations = load();
		}
		return mRegistrations;
	}

	/**
	 * Entries whose manifest can no longer be read are dropped.
	 */
	private Map<String, Registration> load() {
		Map<String, Registration> registrations = new LinkedHashMap<>();
		String stored = mDataStore.read();
		if (stored == null) {
			return registrations;
		}
		try {
			JSONArray manifests = new JSONObject(stored).getJSONArray(KEY_MANIFESTS);
			for (int i = 0; i < manifests.length(); i++) {
				JSONObject item = manifests.getJSONObject(i);
				RelativePath manifestPath = mRelativePathFactory.relativePath(toMap(item.getJSONObject(KEY_MANIFEST)));
				RelativePath destination = mRelativePathFactory.relativePath(toMap(item.getJSONObject(KEY_DESTINATION)));
				if (manifestPath == null || destination == null) {
					continue;
				}
				Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath.absolutePath());
				if (manifest != null) {
					registrations.put(destination.absolutePath(), new Registration(manifest, manifestPath.absolutePath()));
				}
			}
		} catch (JSONException e) {
			// An unreadable store starts an empty registry.
		}
		return registrations;
	}

	private void save() {
		JSONArray manifests = new JSONArray();
		for (Map.Entry<String, Registration> registration : mRegistrations.entrySet()) {
			if (registration.getValue().manifestPath == null) {
				continue;
			}
			RelativePath manifestPath = mRelativePathFactory.relativePath(registration.getValue().manifestPath);
			RelativePath destination = mRelativePathFactory.relativePath(registration.getKey());
			if (manifestPath == null || destination == null) {
				continue;
			}
			JSONObject item = new JSONObject();
			try {
				item.put(KEY_MANIFEST, new JSONObject(manifestPath.toMap()));
				item.put(KEY_DESTINATION, new JSONObject(destination.toMap()));
			} catch (JSONException e) {
				continue;
			}
			manifests.put(item);
		}
		try {
			mDataStore.write(new JSONObject().put(KEY_MANIFESTS, manifests).toString());
		} catch (JSONException e) {
			// put with a non-null key cannot fail.
		}
	}

	private static HashMap<String, String> toMap(JSONObject json) {
		HashMap<String, String> map = new HashMap<>();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, json.optString(key, null));
		}
		return map;
	}

}
