package fi.selbenix.common.files

import fi.selbenix.common.Helpers

object SafeFileNamer {
    /**
     * A file name made of the URL's SHA-256 in hex: the same URL always gives the same name and
     * the name holds no path separators. Null when there is no URL or it can't be hashed.
     */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String?): String? {
        if (url == null) {
            return null
        }
        // An empty hash means hashing failed, and it gives null rather than an empty file name.
        return Helpers.sha256Hash(url).takeIf { it.isNotEmpty() }
    }
}
