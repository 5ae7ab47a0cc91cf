/*
 * Keeps front images of news articles on disk, one folder per feed, with each file named as a base
 * path plus a ".WIDTHxHEIGHT" suffix. Lookups scan the base path's parent folder for names that
 * begin with the base name, and size checks parse the suffix back out. Directory scans for new
 * images and feed purges run on the shared file-system executor. After they finish, listeners,
 * which are held only weakly, are given the base path.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.files.SafeFileNamer
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.math.max

public class NewsFeedFrontImagesStore(private val storeDir: String) {
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor
    /**
     * Weak references let a listener be collected while still registered; the list is a var
     * because pruning replaces it with a new one.
     */
    private var listeners: MutableList<WeakReference<NewsFeedFrontImagesStoreListener>> = arrayListOf()

    private fun notifyListeners(path: String) {
        // Callbacks run while this store's lock is held, on whichever thread calls this, which for
        // loadImage and newImageAvailable is an executor thread.
        synchronized(this) {
            for (weakListener in  this.listeners) {
                val listener = weakListener.get()
                listener?.imageAvailableAtPath(path)
            }
            // Entries whose listener has been collected are pruned after delivery.
            this.listeners = this.listeners.filter { it.get() != null }.toMutableList()
        }
    }

    public fun addListener(listener: NewsFeedFrontImagesStoreListener) {
        synchronized(this) {
            for (weakListener in this.listeners) {
                // Identity comparison, so adding the same listener twice registers it once;
                // cleared entries are skipped here and pruned on the next notification.
                if (weakListener.get() === listener)
                    return
            }
            this.listeners.add(WeakReference<NewsFeedFrontImagesStoreListener>(listener))
        }
    }

    // {storeDir}/{file system safe name of the feed URL}/front_images
    public fun feedPath(feedUrl: String): String {
        // The `!!` throws if the namer returns null.
        val feedPath = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)!!
        val feedAbsolutePath = File(this.storeDir, feedPath)
        return File(feedAbsolutePath, FRONT_IMAGES_FOLDER).absolutePath
    }

    /**
     * For example, a stored "abc.800x600" with desired 640x480 returns true and sets the holder to
     * 800x600; desired 1024x480 returns false and leaves the holder untouched.
     */
    public fun imageAvailableForSize(path: String, desiredSize: IntSize, availableRequestedSize: Mutable<IntSize>): Boolean {
        val imagePath = this.storedImagePath(path) ?: return false
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            return false
        }
        return try {
            val name = imageFile.name
            val parts: List<String> = name.split(".")
            // parts[1] is the text between the first and second dots. A name with no dot or a
            // non-numeric size throws, and the catch below turns that into false.
            val resolution = parts[1].split("x")
            val availableSize = IntSize(resolution[0].toInt(), resolution[1].toInt())

            val results: Boolean =
                availableSize.width >= desiredSize.width && availableSize.height >= desiredSize.height
            if (results) {
                availableRequestedSize.value = availableSize
            }
            results

        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Drops everything from the first dot of the file name, so "/d/abc.800x600" becomes "/d/abc".
     */
    public fun imagePathFromStoredPath(path: String): String {
        val url = File(path)
        val dir = url.parentFile
        val name = url.name.split(".")[0]
        return File(dir, name).absolutePath
    }

    /**
     * Returns the first file in the parent folder whose name starts with the base name, or null if
     * there is no parent, no listing or no match.
     */
    public fun storedImagePath(path: String): String? {
        val url = File(path)
        val dir = url.parentFile ?: return null
        val files = dir.listFiles() ?: return null
        for (file in files) {
            if (file.name.startsWith(url.name)) {
                return file.absolutePath
            }
        }
        return null
    }

    /**
     * Does the same scan on the background executor and calls completion once on that thread, with
     * the path or null.
     */
    public fun storedImagePath(path: String, completion: (String?) -> Unit) {
        this.backgroundExecutor.execute {
            val url = File(path)
            val dir = url.parentFile
            val files = dir?.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.name.startsWith(url.name)) {
                        completion(file.absolutePath)
                        return@execute
                    }
                }
            }
            completion(null)
        }
    }

    /**
     * Of all files matching the base name, keeps those whose width equals the largest width and
     * deletes the rest. Height is ignored. For example, "abc.400x300" and "abc.800x600" give 800,
     * so "abc.400x300" is deleted. If no name parses, the width stays 0.
     */
    private fun purgeSmallerVersions(path: String, completion: () -> Unit) {
        this.backgroundExecutor.execute {
            val url = File(path)
            val dir = url.parentFile
            val files = arrayListOf<File>()
            var biggestWidth = 0
            if (dir != null) {
                dir.listFiles()?.let { listFiles ->
                    for (file in listFiles) {
                        if (file.name.startsWith(url.name)) {
                            files.add(file)
                        }
                    }
                }
            }
            for (file in files) {
                try {
                    val parts = file.name.split(".")
                    val resolution = parts[1].split("x")
                    val w = resolution[0].toInt()
                    biggestWidth = max(w, biggestWidth)
                } catch (exception: Exception) {
                    Log.warn("Image file not following the right naming")
                }
            }

            for (file in files) {
                if (!file.name.contains(".${biggestWidth}x")) {
                    file.delete()
                }
            }
            // Completion runs only after the deletions.
            completion()
        }
    }

    public fun appendSizeInformationToFileName(fileName: String, size: IntSize): String {
        // For example, "abc" with 800x600 gives "abc.800x600".
        return "${fileName}.${size.width}x${size.height}"
    }

    public fun loadImage(path: String) {
        // Notifies only if a stored file exists, and listeners receive the base path rather than
        // the stored file's path.
        this.storedImagePath(path) {
            if (it != null)
                this.notifyListeners(path)
        }
    }

    public fun newImageAvailable(path: String) {
        // Smaller versions are purged before listeners hear, so a lookup made from the callback
        // finds the largest one.
        this.purgeSmallerVersions(path) {
            this.notifyListeners(path)
        }
    }
    /**
     * In the feed's front image folder, deletes every file whose name before the first dot is not
     * one of the supplied article UUIDs. An empty array deletes them all. This runs in the
     * background with no completion.
     */
    public fun purgeImagesFromFeed(feedUrl: String, articles: Array<NewsArticle>) {
        backgroundExecutor.execute {
            val suppliedUUIDsList = articles.map { it.uuid().toString() }
            val suppliedUUIDs = suppliedUUIDsList.toSet()

            val feedPath = this.feedPath(feedUrl)
            File(feedPath).listFiles()?.let { listFiles ->
                for (file in listFiles) {
                    val fileName = file.name.split(".")[0]
                    if (!suppliedUUIDs.contains(fileName)) {
                        file.delete()
                    }
                }
            }
        }
    }



    /**
     * Called on the thread running notifyListeners, while the store's lock is held.
     */
    public interface NewsFeedFrontImagesStoreListener {
        public fun imageAvailableAtPath(path: String): Unit
    }
}
