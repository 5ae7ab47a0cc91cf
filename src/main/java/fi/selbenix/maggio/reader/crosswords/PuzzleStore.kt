/*
 * Persists a puzzle's fill as a serialized map of strings in a single file at path. All disk
 * access runs on fileSystemExecutor. loadState delivers its result through mainThreadExecutor,
 * while exists calls back on the file-system executor itself. Saves give no completion or error
 * signal.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(private val path: String, private val fileSystemExecutor: Executor, private val mainThreadExecutor: Executor) {
    fun saveState(viewModel: PuzzleViewModel) {
        // The fill is read on the calling thread before the write is queued. If serialize returns
        // null, nothing is written.
        val data = viewModel.fillState()
        this.fileSystemExecutor.execute {
            Helpers.serialize(data)?.let { bytes ->
                Helpers.saveBytesToDisk(File(path), bytes)
            }
        }
    }

    /**
     * Returns null instead of throwing when o is not a T.
     */
    inline fun <reified T> cast(o: Any?) = o as? T

    fun exists(completion: (Boolean) -> Unit) {
        fileSystemExecutor.execute {
            completion(File(path).exists())
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        this.fileSystemExecutor.execute {
            // With no file, completion receives the given model unchanged.
            if (!File(this.path).exists()) {
                mainThreadExecutor.execute {
                    completion(viewModel)
                }
            } else {
                val data = Helpers.loadBytesFromDisk(File(path))

                // If the read, the deserialization or the cast yields null, completion is never
                // called.
                data?.let { bytes ->
                    this.cast<Map<String, String>?>(
                        Helpers.deserialize(
                            bytes
                        )
                    )?.let { newState ->
                        mainThreadExecutor.execute {
                            // The same model that was passed in gets the loaded fill and is handed
                            // back.
                            viewModel.setFillState(newState)
                            completion(viewModel)
                        }
                    }
                }
            }
        }
    }
}
