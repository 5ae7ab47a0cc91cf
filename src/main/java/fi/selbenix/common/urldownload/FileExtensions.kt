/*
 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it.
 */
package fi.selbenix.common.urldownload

import java.io.File

internal fun File.ensureDirExists(): Boolean {
    return exists() || mkdirs()
}
