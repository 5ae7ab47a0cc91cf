package fi.selbenix.maggio.library.util

import java.io.File

/**
 * Returns a (complete) file URL from a this File object.
 */
fun File.toFileUrl(): String {
    val uri = this.toURI()
    return uri.scheme + "://" + uri.path
}
