package fi.selbenix.common.urldownload

import java.text.Normalizer

object HeaderUtils {
    /**
     * Makes a string fit for an HTTP header: accents are dropped ("ä" -> "a") and any other
     * character outside printable ASCII becomes "?".
     */
    @JvmStatic
    fun lossyConvertToAscii(value: String): String {
        // NFD splits an accented letter into its base letter plus a combining mark. "ä" becomes
        // "a" + U+0308, so dropping the mark keeps the "a".
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        val builder = StringBuilder(decomposed.length)
        for (c in decomposed) {
            when {
                // Combining marks left by the decomposition are dropped instead of becoming "?".
                Character.getType(c) == Character.NON_SPACING_MARK.toInt() -> Unit
                c in ' '..'~' -> builder.append(c)
                else -> builder.append('?')
            }
        }
        return builder.toString()
    }

    /**
     * One value per header name; repeated headers are joined with ", " as HTTP allows.
     */
    @JvmStatic
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { it.value.joinToString(", ") }
}
