/*
 * Converts between absolute file paths and paths relative to one root directory, wrapping each as
 * a RelativePath that carries both forms.
 */
package fi.selbenix.common.files;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;

public class RelativePathFactory {

    private final String mRootPath;

    public RelativePathFactory(String path) {
        // A trailing slash lets the string overload strip the root by prefix: with root
        // "/data/files", the path "/data/files/a/b.txt" gives "a/b.txt", while "/data/filesX/c" is
        // rejected.
        if (!path.endsWith("/")) {
            path += "/";
        }
        mRootPath = path;
    }

    @Nullable
    public RelativePath relativePath(@NonNull HashMap<String, String> map) {
        RelativePath rv = new RelativePath(map);
        String relPath = rv.relativePath();
        // If the map yields no relative path, no result is returned.
        if (relPath == null) {
            return null;
        }

        File file = new File(mRootPath, relPath);
        String absPath = file.getAbsolutePath();
        rv.setAbsolutePath(absPath);

        return rv;
    }

    @Nullable
    public RelativePath relativePath(@NonNull String absoluteFilePath) {
        if (!absoluteFilePath.startsWith(mRootPath)) {
            return null;
        }

        final String relativeFilePath = absoluteFilePath.substring(mRootPath.length());
        RelativePath rv = new RelativePath("Default", relativeFilePath, absoluteFilePath);

        return rv;
    }
}
