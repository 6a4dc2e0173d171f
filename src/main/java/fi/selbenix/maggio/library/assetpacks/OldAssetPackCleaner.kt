/*
 * Removes old asset packs that sit next to the current pack's assets directory, on the file-system
 * executor. A directory survives only if its name equals the current directory's name. A plain
 * file survives only if its name plus "-assets" equals that name, so manifest "abc" is kept
 * alongside "abc-assets". Any exception is logged and not rethrown.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File

class OldAssetPackCleaner {
    private val fsExecutor = ExecutorPool.INSTANCE.fsExecutor

    fun cleanOtherAssetPacks(assetPack: AssetPack?) {
        // A null pack removes nothing.
        val assetsDir = assetPack?.assetsDir ?: return

        fsExecutor.execute {
            try {
                val assetsDirFile = File(assetsDir)
                val assetsDirName = assetsDirFile.name
                val parent = assetsDirFile.parentFile ?: return@execute

                parent.listFiles()?.forEach {
                    val fileName = it.name
                    if (it.isDirectory) {
                        if (fileName != assetsDirName) {
                            Helpers.deleteDirectory(it)
                        }
                    } else {
                        val childAssetsDirName = "$fileName-assets"
                        if (childAssetsDirName != assetsDirName) {
                            it.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.error("Unable to clean old asset packs: $e")
            }
        }
    }
}
