/*
 * Makes sure a directory exists, creating missing parent directories as needed.
 */
package fi.selbenix.common.urldownload;

import java.io.File;

public final class FileExtensionsKt {

    public static final boolean ensureDirExists(final File file) {
        // Returns true if the path already exists, even when it is a file rather than a directory.
        return file.exists() || file.mkdirs();
    }
}
