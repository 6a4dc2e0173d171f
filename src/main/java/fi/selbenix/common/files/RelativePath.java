package fi.selbenix.common.files;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * A path kept relative to a root folder, so that it stays valid when the root moves. Its map form
 * (root name and relative path) is what gets stored; RelativePathFactory gives it its absolute
 * path under the current root.
 */
public class RelativePath {

    private static final String KEY_ROOT = "root";
    private static final String KEY_PATH = "path";

    private final String mRoot;
    private final String mRelativePath;
    private String mAbsolutePath;

    /**
     * From the stored map form; the absolute path is set by RelativePathFactory.
     */
    public RelativePath(@NonNull HashMap<String, String> map) {
        mRoot = map.get(KEY_ROOT);
        mRelativePath = map.get(KEY_PATH);
    }

    public RelativePath(String root, String relativePath, String absolutePath) {
        mRoot = root;
        mRelativePath = relativePath;
        mAbsolutePath = absolutePath;
    }

    /**
     * The path under the root, with no leading slash. Null when the stored map held none.
     */
    @Nullable
    public String relativePath() {
        return mRelativePath;
    }

    @Nullable
    public String absolutePath() {
        return mAbsolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    /**
     * The stored form, read back by RelativePath(HashMap).
     */
    @NonNull
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY_ROOT, mRoot);
        map.put(KEY_PATH, mRelativePath);
        return map;
    }
}
