/*
 * Stores edition covers as files in one folder, each named by cacheKeyForEdition. It reads them
 * back as bitmaps, raw bytes or just their dimensions. When no folder was given, every method
 * returns null or does nothing. purge trims the folder toward maxSize on fsExecutor. It deletes
 * the oldest files first, unless keepInCachePolicy keeps their edition.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * edition covers cache
 * maintains folder with up to 100Mb of covers
 */
internal class EditionsCoverCache(
    private val cacheFolder: File?,
    private val fsExecutor: Executor,
    private val keepInCachePolicy: KeepInCachePolicy,
) {

    /**
     * The limit is 104857600 bytes. purge can leave the folder above it when all the remaining old
     * files are kept by the policy.
     */
    private val maxSize = 100 * 1024 * 1024 // 100Mb

    fun coverForEdition(edition: Edition): Bitmap? {
        val cacheFolder = cacheFolder ?: return null

        val name = cacheKeyForEdition(edition)

        val file = File(cacheFolder, name)
        if (!file.exists()) {
            return null
        }

        val opts = BitmapFactory.Options()
        // RGB_565 uses two bytes per pixel and has no alpha channel, so it needs half the memory
        // of ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565

        return BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    fun coverBytesForEdition(edition: Edition): ByteArray? {
        val cacheFolder = cacheFolder ?: return null

        val name = cacheKeyForEdition(edition)

        val file = File(cacheFolder, name)
        if (!file.exists()) {
            return null
        }
        return file.readBytes()
    }

    fun coverSizeForEdition(edition: Edition): IntSize? {
        val cacheFolder = cacheFolder ?: return null

        val name = cacheKeyForEdition(edition)

        val file = File(cacheFolder, name)
        if (!file.exists()) {
            return null
        }

        val opts = BitmapFactory.Options()
        // Only the image header is read, so no pixels are allocated and decodeFile returns null.
        // The size comes back in outWidth and outHeight.
        opts.inJustDecodeBounds = true

        BitmapFactory.decodeFile(file.absolutePath, opts)

        // A file that cannot be decoded leaves outWidth or outHeight below 1, so it gives no size.
        return if (opts.outWidth < 1 || opts.outHeight < 1) null else IntSize(
            opts.outWidth,
            opts.outHeight,
        )
    }

    fun purge() {
        val cacheFolder = cacheFolder ?: return

        // prepare is called on the calling thread before the task is queued, so it comes before
        // every keepInCache call the task makes.
        keepInCachePolicy.prepare()

        fsExecutor.execute {
            try {
                // get all cache files
                val cachefiles = cacheFolder.listFiles() ?: return@execute

                // sort cache files by last date modified
                if (cachefiles.size > 1) {
                    // Oldest first, so eviction starts with the least recently written covers.
                    cachefiles.sortBy { it.lastModified() }
                }

                // calculate cache size
                var cacheSize = cachefiles.map { it.length() }.sumOf { it }

                // are we over the limit?
                if (cacheSize > maxSize) {
                    // For example, 110 MiB in the folder gives 10 MiB to clear. Files are removed
                    // oldest first until that much is freed.
                    var diffToClear = cacheSize - maxSize

                    for (file in cachefiles) {
                        if (diffToClear <= 0) {
                            break
                        }

                        // check that the cached file is not saved for offline
                        val parts = file.name.split("@")
                        // A name must split on @ into exactly two parts. Other names are deleted
                        // without lowering diffToClear.
                        if (parts.size != 2) {
                            Log.error("invalid cache file name: ${file.name}")
                            file.delete()
                        } else {
                            val editionid = parts.firstOrNull()
                            if (editionid != null) {
                                try {
                                    if (!keepInCachePolicy.keepInCache(
                                            UUID.fromString(editionid)
                                        )
                                    ) {
                                        // The length is read before deletion, because a deleted
                                        // file reports a length of zero.
                                        diffToClear -= file.length()
                                        file.delete()
                                    }
                                } catch (e: Exception) {
                                    // the file name does not start with a valid edition id
                                    file.delete()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // something went wrong
                Log.error(e.localizedMessage)
            }
        }
    }

    fun saveCoverForEdition(edition: Edition, cover: ByteArray) {
        val cacheFolder = cacheFolder ?: return

        val name = cacheKeyForEdition(edition)

        val file = File(cacheFolder, name)
        // This method does not check the folder size; only purge trims it.
        Helpers.saveBytesToDisk(file, cover)
    }
}
