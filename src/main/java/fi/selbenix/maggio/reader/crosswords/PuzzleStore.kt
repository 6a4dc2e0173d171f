/*
 * Persists a puzzle's letters as a serialized String-to-String map in the single file at `path`.
 * File checks, reads and writes run on `fileSystemExecutor`, and every completion is posted to
 * `mainThreadExecutor`. Loading fills the passed view model in place with `setFillState` and
 * returns that same object, while saving snapshots `fillState()` on the caller's thread before the
 * background write.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(
    private val path: String,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor
) {

    /**
     * Returns null instead of throwing on a type mismatch. Because generic arguments are erased,
     * only the Map type itself is checked, not its key and value types.
     */
    inline fun <reified T> cast(any: Any?): T? {
        return any as? T
    }

    fun exists(completion: (Boolean) -> Unit) {
        fileSystemExecutor.execute {
            val fileExists = File(path).exists()
            mainThreadExecutor.execute {
                completion(fileExists)
            }
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        fileSystemExecutor.execute {
            if (File(path).exists()) {
                val bytes = Helpers.loadBytesFromDisk(File(path))
                bytes?.let {
                    val charMap = cast<Map<String, String>>(Helpers.deserialize(it))

                    charMap?.let { map ->
                        mainThreadExecutor.execute {
                            // The view model is filled on the main thread, not the file thread,
                            // and the same instance is passed to the completion.
                            viewModel.setFillState(map)
                            completion(viewModel)
                        }
                    }
                }
            } else {
                // With no file, the model comes back unchanged, so the caller's identity check
                // still sees its own object.
                mainThreadExecutor.execute {
                    completion(viewModel)
                }
            }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        // The map is taken here, before the task is queued, so the background thread never reads
        // the view model.
        val charMap = viewModel.fillState()

        fileSystemExecutor.execute {
            val bytes = Helpers.serialize(charMap)
            bytes?.let {
                Helpers.saveBytesToDisk(File(path), it)
            }
        }
    }
}
