/*
 * Models what a universal link resolves to: nothing, an edition page, an article, a section-front
 * tab, or a section-front URL with query parameters. Only the URL case has behaviour. It can
 * rebuild itself into a URL string and travel through a Parcel. It writes the path, then the entry
 * count, then each key and value in turn, and its Creator reads them back in that same order.
 */
package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

sealed class UniversalLinkParserResult {
    object None : UniversalLinkParserResult()
    class Edition(val id: String, val page: Int) : UniversalLinkParserResult()
    class Article(val id: String) : UniversalLinkParserResult()
    class SectionFront(val tabId: String) : UniversalLinkParserResult()
    class SectionFrontUrl(val path: String, val params: Map<String, Any>) :
        UniversalLinkParserResult(), Parcelable {

        fun urlWithBase(base: String?): String {
            base?.let {
                val uri = Uri.parse(base)
                val uriBuilder = uri.buildUpon()
                uriBuilder.appendEncodedPath(path)
                params.entries.forEach {
                    uriBuilder.appendQueryParameter(it.key, it.value.toString())
                }
                return uriBuilder.build().toString()
            }

            val uri = Uri.parse(path)
            val uriBuilder = uri.buildUpon()
            params.entries.forEach {
                uriBuilder.appendQueryParameter(it.key, it.value.toString())
            }
            return uriBuilder.build().toString()
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order here must match createFromParcel exactly. Values go through writeValue,
         * so each one must be a type Parcel can write.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(path)
            out.writeInt(params.size)
            val iterator = params.entries.iterator()
            while (iterator.hasNext()) {
                val (key, value) = iterator.next()
                out.writeString(key)
                out.writeValue(value)
            }
        }

        class Creator : Parcelable.Creator<SectionFrontUrl> {
            override fun createFromParcel(parcel: Parcel): SectionFrontUrl {
                val path = parcel.readString()
                val size = parcel.readInt()
                // LinkedHashMap keeps the parameters in the order they were written.
                val params = LinkedHashMap<String?, Any?>(size)
                for (i in 0 until size) {
                    params[parcel.readString()] =
                        parcel.readValue(SectionFrontUrl::class.java.classLoader)
                }
                // path!! throws if the parcel held a null path; the cast to non-null types is
                // unchecked.
                @Suppress("UNCHECKED_CAST")
                return fi.selbenix.maggio.library.util.UniversalLinkParserResult.SectionFrontUrl(
                    path!!,
                    params as Map<String, Any>,
                )
            }

            override fun newArray(size: Int): Array<SectionFrontUrl?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SectionFrontUrl> = Creator()
        }
    }
}
