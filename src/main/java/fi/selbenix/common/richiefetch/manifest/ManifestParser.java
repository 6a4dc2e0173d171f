package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.Nullable;

import fi.selbenix.common.files.SafeFileNamer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a manifest from its JSON:
 * <pre>
 * {
 *   "files": [
 *     { "url": "fonts/Body.ttf", "path": "fonts/Body.ttf", "size": 20480, "name": "3f2a9c..." },
 *     { "url": "https://cdn.example.org/img/logo.png", "path": "img/logo.png" }
 *   ]
 * }
 * </pre>
 * For each file:
 * <ul>
 * <li>"url" (required): where the file is downloaded from, absolute or relative to the folder of
 * the manifest's URL (the base URL).</li>
 * <li>"path" (required): where the file goes, relative to the destination folder; "/" separates
 * folders. It may not start with "/" nor hold a "." or ".." component.</li>
 * <li>"size" (optional): the size in bytes. When given, a file of another size is not accepted;
 * when left out, any size is.</li>
 * <li>"name" (optional): the file's unique name, such as a hash of its content, one path component
 * long. Files of the same name and size are taken to be the same: downloaded once, and copied from
 * disk when another download already holds them. Left out, it is made from the resolved URL, so
 * files of the same URL are taken to be the same.</li>
 * </ul>
 * Other keys are ignored.
 */
public final class ManifestParser {

	private ManifestParser() {
	}

	/**
	 * @return the manifest, or null when the data is not a manifest of this format.
	 */
	@Nullable
	public static Manifest parseManifest(String manifestData, @Nullable String baseUrl) {
		try {
			URL base = baseUrl != null ? new URL(baseUrl) : null;
			JSONArray files = new JSONObject(manifestData).getJSONArray("files");
			List<Manifest.Entry> entries = new ArrayList<>(files.length());
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				String url = new URL(base, file.getString("url")).toString();
				String path = file.getString("path");
				String name = file.has("name") ? file.getString("name") : SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url);
				if (!isRelativePath(path) || !isPathComponent(name)) {
					return null;
				}
				entries.add(new Manifest.Entry(url, name, path, file.optLong("size", -1)));
			}
			return new Manifest(entries);
		} catch (JSONException | MalformedURLException e) {
			return null;
		}
	}

	private static boolean isRelativePath(String path) {
		if (path.isEmpty() || path.startsWith("/")) {
			return false;
		}
		for (String component : path.split("/")) {
			if (component.equals(".") || component.equals("..")) {
				return false;
			}
		}
		return true;
	}

	private static boolean isPathComponent(String name) {
		return !name.isEmpty() && !name.contains("/") && !name.equals(".") && !name.equals("..");
	}

}
