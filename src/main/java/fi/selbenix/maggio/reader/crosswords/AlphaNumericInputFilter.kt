/*
 * Input filter that keeps only the letters and digits of inserted text, so spaces and punctuation
 * never reach the field.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

internal class AlphaNumericInputFilter : InputFilter {
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int,
    ): CharSequence {
        var result = ""
        source?.let {
            result = ""
            // A null source leaves the result empty, so nothing is inserted.
            for (i in source.indices) {
                if (Character.isLetterOrDigit(source[i])) {
                    result += source[i]
                }
            }
        }
        return result
    }
}
