/*
 * Builds the files and directories kept under the app's storage root, which StorageOption selects;
 * every path function returns null when that root cannot be resolved, so callers must handle a
 * missing location.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

internal object DataStorage {
	@JvmStatic
	fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
		val dataDir = storageDir(context, storageOption) ?: return null
		return File(dataDir, "issues")
	}

	@JvmStatic
	fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
		val dataDir = storageDir(context, storageOption) ?: return null
		return File(dataDir, "maggionews2")
	}

	@JvmStatic
	fun maggioRemoteArticlesDir(context: Context, storageOption: StorageOption): File? {
		val dataDir = storageDir(context, storageOption) ?: return null
		return File(dataDir, "maggionewsremotearticles")
	}

	@JvmStatic
	fun issueDownloadDir(
		context: Context,
		storageOption: StorageOption,
		issueId: String
	): File? {
		// Nesting gives root/issues/<issueId>, for example filesDir/issues/42 for INTERNAL storage
		// and issue id 42.
		val issuesCacheDir = issuesCacheDir(context, storageOption) ?: return null
		return File(issuesCacheDir, issueId)
	}

	private fun storageDir(context: Context, storageOption: StorageOption): File? {
		return when (storageOption) {
			StorageOption.INTERNAL -> context.filesDir
			// External storage adds a folder named after the package under the SD card files dir;
			// with no SD card dir the elvis returns null from storageDir, and any other option
			// also yields null.
			StorageOption.EXTERNAL -> File(
				StorageOption.sdCardFilesDir(context) ?: return null,
				context.packageName
			)
			else -> null
		}
	}

	@JvmStatic
	fun issuesJsonFile(context: Context, storageLocation: StorageOption): File?
	{
		return File(storageDir(context, storageLocation) ?: return null, "issues.json")
	}

	@JvmStatic
	fun issuesJsonFile(context: Context, id: String, storageLocation: StorageOption): File?
	{
		// The id prefixes the name, so id abc gives abc_issues.json beside the plain issues.json.
		return File(storageDir(context, storageLocation) ?: return null, "${id}_issues.json")
	}

	@JvmStatic
	fun isUsingSdCardStorageButIsNotAvailable(storageLocation: StorageOption, context: Context): Boolean {
		return storageLocation == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null
	}
}
