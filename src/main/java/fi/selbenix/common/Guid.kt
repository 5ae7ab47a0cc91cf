/*
 * Wraps an identifier string that is lowercased and NFKD-normalized on creation, so equality and
 * hashing compare the normalized text. It is written to and read from Parcels as that plain
 * string.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.text.Normalizer
import java.util.UUID

class Guid private constructor(private val string: String) : Parcelable {

    /**
     * Computed on every access. A Guid does not have to be in UUID form, so this can be null.
     */
    val uuid: UUID?
        get() = tryCatch { UUID.fromString(string) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guid) return false

        if (string != other.string) return false

        return true
    }

    override fun describeContents() = 0

    override fun hashCode(): Int = string.hashCode()

    override fun toString(): String = string

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(string)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Guid> = Creator()

        @JvmStatic
        fun newGuid(string: String): Guid? {
            // Accepts any non-empty string shorter than 1000 characters. For example, "ABC"
            // becomes a Guid holding "abc", while "" returns null.
            if (!isValidGuidString(string)) {
                return null
            }

            return Guid(normalizedString(string))
        }

        private fun isValidGuidString(s: String?): Boolean {
            if (s == null) {
                return false
            }
            if (s.isEmpty()) {
                return false
            }
            return s.length < 1000
        }

        private fun normalizedString(string: String): String {
            // Lowercasing runs first, so inputs that differ only in case map to one Guid.
            return Normalizer.normalize(string.lowercase(), Normalizer.Form.NFKD)
        }
    }

    class Creator : Parcelable.Creator<Guid> {

        override fun createFromParcel(parcel: Parcel): Guid {
            // Skips validation and normalization and relies on writeToParcel having written text
            // that was already normalized.
            return Guid(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Guid?> {
            return arrayOfNulls(size)
        }
    }
}
