@file:JvmName("StringKt")

package fi.selbenix.common.extensions

import android.net.Uri

// Runs the block and returns the string only when it is neither null nor blank; otherwise returns null.
inline fun String?.ifNotNullOrBlank(block: (String) -> Unit) = takeIf { !it.isNullOrBlank() }?.apply { block(this) }

/**
 * Returns the string when it is neither null nor blank, otherwise null.
 */
fun String?.ifNotNullOrBlank() = ifNotNullOrBlank { }

/**
 * Characters in this list stay as they are; all others are percent-encoded.
 */
inline fun String?.encodeUrlQueryAllowed() = Uri.encode(this, "!$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~")
