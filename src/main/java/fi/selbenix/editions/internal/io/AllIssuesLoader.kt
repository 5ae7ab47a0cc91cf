/*
 * Builds the list of issues on a background executor and hands it back on the main executor.
 * loadIssues streams the issues JSON file through a parser and keeps each non-null parsed issue.
 * It then marks each issue by whether the issues cache holds a directory named by its guid, and
 * whether that directory contains a readyToBePreparedForPresentation marker file. The JSON file
 * location is fixed once at construction from the storage option current then, while the cache
 * directory is looked up again on each load.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import android.util.Log
import com.google.gson.stream.JsonReader
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.concurrent.Executor

class AllIssuesLoader(private val context: Context, private val mainExecutor: Executor, private val backgroundExecutor: Executor, private val storageLocationProvider: () -> StorageOption, private val issuesParsingErrorHandler: () -> Unit) {
    private val issuesJsonFile: File?

    init {
        issuesJsonFile = DataStorage.issuesJsonFile(context, storageLocationProvider())
    }

    /**
     * Every subdirectory name in the cache is treated as an issue guid; a null or missing
     * directory, or a failed listing, yields an empty list.
     */
    private fun onDiskIssueGuids(issuesCacheDir: File?): List<String> {
        if (issuesCacheDir == null || !issuesCacheDir.exists()) {
            return listOf()
        }
        val files: Array<File> = issuesCacheDir.listFiles() ?: emptyArray()
        return files.filter { it.isDirectory }.map { it.name }
    }

    private fun readyToBePreparedForPresentationGuids(issuesCacheDir: File?): List<String> {
        if (issuesCacheDir == null || !issuesCacheDir.exists()) {
            return listOf()
        }
        val issueDirs: Array<File> = issuesCacheDir.listFiles() ?: emptyArray()
        return issueDirs.filter { it.isDirectory && File(it, "readyToBePreparedForPresentation").exists() }.map { it.name }
    }

    /**
     * The result callback runs once on the main executor. It gets an empty list and a null
     * exception when the JSON file is absent, an empty list and the exception when reading or
     * parsing throws, and the mapped issues otherwise.
     */
    fun loadIssues(result: (List<MaggioIssue>, Exception?) -> Unit) {
        val parsedIssues = mutableListOf<RemoteIssue>()
        val issueResourceSelector = IssueResourceSelector.from(context)
        val parser = object : IssuesJsonStreamParser(issueResourceSelector) {
            override fun onRemoteIssue(reader: JsonReader, remoteIssue: RemoteIssue?) {
                if (remoteIssue != null) {
                    parsedIssues.add(remoteIssue)
                }
            }
        }

        backgroundExecutor.execute {
            val issuesCacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
            var exception: Exception? = null
            var issues: List<MaggioIssue> = listOf()

            if (issuesJsonFile != null && issuesJsonFile.exists()) {
                val newFile = File(issuesJsonFile.path + ".new")
                val backupFile = File(issuesJsonFile.path + ".bak")

                val start = System.currentTimeMillis()

                try {
                    // A leftover .bak copy is moved over the main file, and a leftover .new copy
                    // is deleted only while the main file exists.
                    if (backupFile.exists()) {
                        backupFile.renameTo(issuesJsonFile)
                    }
                    if (newFile.exists() && issuesJsonFile.exists()) {
                        if (!newFile.delete()) {
                            Log.e("AtomicFile", "Failed to delete outdated new file " + newFile)
                        }
                    }
                    val issuesIs = FileInputStream(issuesJsonFile)
                    parser.parse(issuesIs)

                    val onDiskGuids: List<String> = onDiskIssueGuids(issuesCacheDir)
                    val guidsPreparedForPresentation = readyToBePreparedForPresentationGuids(issuesCacheDir)

                    issues = parsedIssues.map {
                        val isOnDisk = onDiskGuids.contains(it.guid)
                        val isPreparedForPresentation = guidsPreparedForPresentation.contains(it.guid)
                        var purchaseDate: Date? = null
                        if (isOnDisk) {
                            // The purchase date is taken from the last-modified time of the
                            // issue's cache directory; issues without a directory get null.
                            purchaseDate = Date(File(issuesCacheDir, it.guid).lastModified())
                        }
                        MaggioIssue(it, isOnDisk, isPreparedForPresentation, purchaseDate)
                    }
                } catch (ex: Exception) {
                    fi.selbenix.common.Log.debug("Error parsing issues: $ex")
                    // The error handler runs on the background thread, before the result is
                    // posted.
                    issuesParsingErrorHandler()
                    exception = ex
                }

                val end = System.currentTimeMillis()
                fi.selbenix.common.Log.debug { "Parsing duration: ${((end - start) / 1000.0)} seconds" }
            }

            mainExecutor.execute { result(issues, exception) }
        }
    }
}
