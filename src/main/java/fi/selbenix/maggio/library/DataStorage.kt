package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Where the app keeps its data for a storage option. These build paths, creating only the news
 * cache's folder; a storage option without a root (no SD card) gives null.
 */
object DataStorage {
    /** INTERNAL is the app's files dir, EXTERNAL a package-named folder on the SD card. */
    @JvmStatic
    fun storageDir(context: Context, storageOption: StorageOption): File? = when (storageOption) {
        StorageOption.INTERNAL -> context.filesDir
        StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
    }

    @JvmStatic
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "news") }

    /** The news cache database, in a folder made for it; an older cache's "newscache.db" sits beside it. */
    @JvmStatic
    fun newsCacheFile(context: Context, storageOption: StorageOption): File? =
        maggioNewsDir(context, storageOption)?.let { File(it.apply { mkdirs() }, "newscache2.db") }

}
