/*
 * Chooses a Gson-mapped format for a count and fills in the count using the root locale.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

import java.util.Locale

class PluralFormatString(@field:SerializedName("other")
    private val otherFormat: String,
    @field:SerializedName("one")
    private val oneFormat: String?) {

    fun formattedForCount(count: Int): String {
        // The one format is used only for exactly 1, and only when it is present. For example, 0
        // or 3 both use other.
        return if (count == 1 && oneFormat != null) {
            String.format(Locale.ROOT, oneFormat, count)
        } else {
            String.format(Locale.ROOT, otherFormat, count)
        }
    }
}
