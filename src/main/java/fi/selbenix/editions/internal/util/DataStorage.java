/*
 * Builds the app's storage paths from a Context and a StorageOption. A private resolver picks the
 * base directory: the app's internal files directory for INTERNAL, or a subfolder named after the
 * package inside StorageOption.sdCardFilesDir for EXTERNAL. Each public method adds a fixed child
 * name to that base, and issueDownloadDir adds one more level under the issues cache. Each one
 * returns null when the external base is unavailable. The child files and folders are only named
 * here, not created.
 */
package fi.selbenix.editions.internal.util;

import android.content.Context;

import fi.selbenix.common.StorageOption;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;

public final class DataStorage {
    public static final int $stable = 0;
    public static final DataStorage INSTANCE;

    static {
        DataStorage dataStorage = new DataStorage();
        INSTANCE = dataStorage;
    }

    private DataStorage() {
    }

    /**
     * Returns null only for EXTERNAL when no card directory is found, and throws for null or any
     * other option.
     */
    private final File storageDir(Context context, StorageOption storageOption) {
        if (storageOption == StorageOption.INTERNAL) {
            return context.getFilesDir();
        }
        if (storageOption == StorageOption.EXTERNAL) {
            File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
            if (sdCardFilesDir == null) {
                return null;
            }
            // The result ends in a folder named after the package, so data for different apps on
            // the card stays apart.
            return new File(sdCardFilesDir, context.getPackageName());
        }
        // Reached for a null option or any StorageOption constant other than the two handled
        // above.
        throw new NoWhenBranchMatchedException();
    }

    public static final File catalogDatabaseDir(Context context, StorageOption storageOption) {
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "CatalogDB");
    }

    public static final File issuesJsonFile(Context context, StorageOption storageOption) {
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "issues.json");
    }

    public static final File issuesCacheDir(Context context, StorageOption storageOption) {
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "issues");
    }

    /**
     * str becomes the last path segment, so str "abc" with INTERNAL gives <filesDir>/issues/abc.
     * The result is null whenever the issues cache path is null.
     */
    public static final File issueDownloadDir(Context context, StorageOption storageOption, String str) {
        File issuesCacheDir = issuesCacheDir(context, storageOption);
        if (issuesCacheDir == null) {
            return null;
        }
        return new File(issuesCacheDir, str);
    }

    public static final File editionsCoverCacheDir(Context context, StorageOption storageOption) {
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "EditionsCoverCache");
    }
}
