package fi.selbenix.common.files;

import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;

/**
 * Names files and folders after URLs.
 */
public final class SafeFileNamer {

    private SafeFileNamer() {
    }

    /**
     * A name usable as one path component on any file system, the same for the same URL and
     * different for different URLs: the SHA-256 of the URL in lowercase hex (64 characters). Null
     * for a null URL.
     */
    @Nullable
    public static String uniqueFileSystemSafePathComponentFromUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        return Helpers.sha256Hash(url);
    }
}
