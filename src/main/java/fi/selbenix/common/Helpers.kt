/*
 * Empties a directory but keeps the directory itself. Each child is deleted, recursively for
 * subdirectories, and any failure is logged as a warning so the remaining children are still
 * tried.
 */
package fi.selbenix.common

import java.io.File
import java.io.IOException

public class HelpersKt {
    public companion object {
        public fun deleteDirectoryContents(path: File) {
            // A missing path or a plain file is left alone silently.
            if (path.exists() && path.isDirectory) {
                // Error can happen when trying to list the files
                val files = path.listFiles() ?: return
                for (child in files) {
                    try {
                        val deleted = if (child.isDirectory) {
                            child.deleteRecursively()
                        } else {
                            child.delete()
                        }
                        // delete reports failure by returning false, so false is turned into an
                        // exception to reach the shared warning.
                        if (!deleted) throw IOException("Could not delete ${child.path}")
                        Log.verbose("Deleted contents of ${child.name}")
                    } catch (exception: Exception) {
                        Log.warn("Failed to delete contents of ${child.name}", exception)
                    }
                }
            }
        }
    }
}
