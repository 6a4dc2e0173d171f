/*
 * Holds a ManifestFileDownload and a string until run(), which hands both to a static
 * ManifestFileDownload method. classId does not change the path taken.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.richiefetch.download.ManifestFileDownload;

public final class RuleEngine$$ExternalSyntheticLambda10 implements Runnable {
    public final int classId;
    public final Object target;
    public final String value;

    /**
     * This constructor takes classId first, unlike the constructors that take target first, so
     * callers must match this order.
     */
    public RuleEngine$$ExternalSyntheticLambda10(int classId, Object target, String value) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (classId) {
            default:
                ManifestFileDownload.$r8$lambda$btQ16_tasN__ZpL0QbVIgB5YiZs((ManifestFileDownload) target, value);
                return;
        }
    }
}
