/*
 * Persists a puzzle's fill state, a string-to-string map taken from the view model, in a single
 * file at path. File work runs on the file-system executor, and every callback is posted through
 * the main-thread executor, so callers get results there rather than on the I/O thread.
 */
package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.Helpers

import java.io.File
import java.util.concurrent.Executor

@Suppress("ReturnCount")
class PuzzleStore(
    private val path: String,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor
) {
    fun exists(callback: (exists: Boolean) -> Unit) {
        fileSystemExecutor.execute {
            val exists = File(path).exists()
            mainThreadExecutor.execute {
                callback(exists)
            }
        }
    }

    fun loadState(model: PuzzleViewModel, callback: (model: PuzzleViewModel) -> Unit) {
        fileSystemExecutor.execute {
            if (!File(path).exists()) {
                mainThreadExecutor.execute {
                    callback(model)
                }
                return@execute
            }

            val bytes = Helpers.loadBytesFromDisk(File(path))
            // Null bytes, or a deserialized value that is not a Map, leave map null, and the
            // callback then gets the model unchanged.
            val map = bytes?.let { cast<Map<String, String>>(Helpers.deserialize(it)) }

            mainThreadExecutor.execute {
                if (map != null) model.setFillState(map)
                callback(model)
            }
        }
    }

    fun saveState(model: PuzzleViewModel) {
        // fillState is read on the calling thread; only serializing and writing are queued.
        val map = model.fillState()
        fileSystemExecutor.execute {
            val file = File(path)
            Helpers.serialize(map)?.let { bytes ->
                Helpers.saveBytesToDisk(file, bytes)
            }
        }
    }

    inline fun <reified T> cast(obj: Any?): T? {
        return obj as? T
    }
}
