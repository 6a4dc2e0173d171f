/*
 * Reports storage space in whole megabytes for either the external storage directory or the system
 * root directory, building a fresh StatFs snapshot through getStats on each call.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {

    private fun getStats(isExternal: Boolean): StatFs {
        val path = if (isExternal) Environment.getExternalStorageDirectory().absolutePath else Environment.getRootDirectory().absolutePath
        return StatFs(path)
    }

    fun freeSpace(isExternal: Boolean = false): Int {
        getStats(isExternal).apply {
            // The block count is widened to Long before multiplying, so large volumes do not
            // overflow Int; e.g. 1000 blocks × 4096 bytes = 4,096,000 bytes, which integer
            // division turns into 3.
            return (availableBlocks.toLong() * blockSize / MEGABYTE).toInt()
        }
    }

    fun totalSpace(isExternal: Boolean = false): Int {
        getStats(isExternal).apply {
            return (blockCount.toLong() * blockSize / MEGABYTE).toInt()
        }
    }

    fun usedSpace(isExternal: Boolean = false): Int {
        getStats(isExternal).apply {
            return ((blockCount.toLong() * blockSize - availableBlocks.toLong() * blockSize) / MEGABYTE).toInt()
        }
    }

    private const val MEGABYTE = 1024L * 1024L
}
