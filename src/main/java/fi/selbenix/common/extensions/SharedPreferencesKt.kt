/*
 * Opens an editor, runs the block on it, then applies the changes asynchronously.
 */
package fi.selbenix.common.extensions

import android.content.SharedPreferences

fun SharedPreferences.editAndApply(editBlock: ((SharedPreferences.Editor) -> Unit)) {
    val editor = edit()
    editBlock(editor)
    editor.apply()
}
