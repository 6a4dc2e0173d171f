package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

/**
 * Gives the manifest of a download, once, through the completion: (manifest, true) when it has
 * one, (null, false) when it fails.
 */
public interface ManifestProvider {

	interface Completion {

		void onComplete(Manifest manifest, boolean isComplete);

	}

	void start(Completion completion);

	void cancel();

}
