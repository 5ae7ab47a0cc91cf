/*
 * Holds static helpers over the measurement library's zzae array type, plus small encoding
 * routines. zzb(array, ...) walks the present indices and builds a new array of callback results,
 * and zzc folds the array into one value in either direction. Both pass the callback the element,
 * its index as a zzah number and the array itself. The other helpers encode bytes with
 * android.util.Base64 and undo ZigZag integer encoding, and a companion IntArray lists attribute
 * ids.
 */
package kotlin

import android.util.Base64
import com.google.android.gms.internal.measurement.zzag
import com.google.android.gms.internal.measurement.zzah
import com.google.android.gms.internal.measurement.zzai
import com.google.android.gms.internal.measurement.zzap
import com.google.android.gms.internal.measurement.zzg
import com.google.android.gms.internal.measurement.zzpo
import com.google.android.gms.measurement.internal.zzae
import com.google.android.gms.measurement.internal.zzds
import com.google.android.gms.measurement.internal.zzdv
import com.google.android.gms.measurement.internal.zzdw
import fi.selbenix.ads.R
import java.util.Arrays

class ExceptionsKt : zzae, zzds {

    override fun zza(): Any? {
        val flag: zzdv<Long> = zzdw.zza_5
        return zzpo.zza.zzb.zza().zza()
    }

    /**
     * Ignores both arguments and always returns null.
     */
    override fun zza(first: String?, second: String?): String? {
        return null
    }

    companion object {
        /**
         * Mixes framework android.R.attr ids with this module's R.attr ids in one fixed order.
         */
        @JvmField
        val RecyclerView: IntArray = intArrayOf(
            android.R.attr.orientation, android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability, R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable,
            R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable,
            R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount,
            R.attr.stackFromEnd
        )

        /**
         * Two distinct shared instances are kept, and the class declares no state of its own.
         */
        @JvmField
        val zza: ExceptionsKt = ExceptionsKt()

        @JvmField
        val `zza$1`: ExceptionsKt = ExceptionsKt()

        /**
         * Calls [callback] for each present element and collects the results; stops early when a
         * result equals [stopValue], and skips results that differ from [keepValue] when it is set.
         */
        @JvmStatic
        fun zzb(
            array: com.google.android.gms.internal.measurement.zzae,
            scope: zzg,
            callback: zzai,
            stopValue: Boolean?,
            keepValue: Boolean?
        ): com.google.android.gms.internal.measurement.zzae {
            val result = com.google.android.gms.internal.measurement.zzae()
            val iterator = array.zzk()
            while (iterator.hasNext()) {
                // Iterator values become Int indices into the same array.
                val index = iterator.next().toInt()
                // Only indices where zzs reports an element reach the callback; all other indices
                // are left out of the result.
                if (array.zzs(index)) {
                    val value = callback.zza(
                        scope,
                        Arrays.asList<zzap>(array.zze(index), zzah(index.toDouble()), array)
                    )
                    // The stopping result itself is not stored. By the equals contract a null
                    // stopValue never matches, so there is then no early exit.
                    if (value.zzg().equals(stopValue)) {
                        return result
                    }
                    if (keepValue != null && !value.zzg().equals(keepValue)) {
                        continue
                    }
                    // Results keep their source index, so skipped indices leave gaps instead of
                    // shifting later values down.
                    result.zzq(index, value)
                }
            }
            return result
        }

        /**
         * Reduces the array with the callback in the first argument, left to right when
         * [leftToRight] is set, otherwise right to left.
         */
        @JvmStatic
        fun zzc(
            array: com.google.android.gms.internal.measurement.zzae,
            scope: zzg,
            args: List<*>,
            leftToRight: Boolean
        ): zzap? {
            LazyKt__LazyKt.zzi("reduce", 1, args)
            LazyKt__LazyKt.zzj("reduce", 2, args)
            // args must be an ArrayList; any other List implementation fails this cast with
            // ClassCastException.
            val argList = args as ArrayList<*>
            val callbackValue = scope.zzb(argList[0] as zzap)
            if (callbackValue !is zzai) {
                throw IllegalArgumentException("Callback should be a method")
            }
            // With two arguments the second is the initial value; with one, the end element in the
            // travel direction seeds the fold, which is why an empty array is rejected.
            var accumulator: zzap?
            if (argList.size == 2) {
                accumulator = scope.zzb(argList[1] as zzap)
                if (accumulator is zzag) {
                    throw IllegalArgumentException("Failed to parse initial value")
                }
            } else {
                if (array.zzc() == 0) {
                    throw IllegalStateException("Empty array with no initial value error")
                }
                accumulator = null
            }
            val callback = callbackValue as zzai
            val length = array.zzc()
            // Example with length 3: left to right starts at 0 with end 2 and step 1, and right to
            // left starts at 2 with end 0 and step -1.
            var index = if (leftToRight) 0 else length - 1
            var step = -1
            val end = if (leftToRight) length - 1 else 0
            if (leftToRight) {
                step = 1
            }
            if (accumulator == null) {
                accumulator = array.zze(index)
                index += step
            }
            // The product stays non-negative until index passes end. For length 3 right to left,
            // after seeding from index 2 it visits 1, then 0, and stops at -1 because (0 - -1) *
            // -1 is negative.
            while ((end - index) * step >= 0) {
                if (array.zzs(index)) {
                    accumulator = callback.zza(
                        scope,
                        Arrays.asList<zzap?>(accumulator, array.zze(index), zzah(index.toDouble()), array)
                    )
                    // A zzag result from the callback aborts the whole fold instead of being
                    // carried forward.
                    if (accumulator is zzag) {
                        throw IllegalStateException("Reduce operation failed")
                    }
                }
                index += step
            }
            return accumulator
        }

        @JvmStatic
        fun encodeUrlSafeNoPadding(bytes: ByteArray?): String? {
            // Null input yields null instead of an exception.
            if (bytes == null) {
                return null
            }
            return Base64.encodeToString(bytes, 11)
        }

        // ZigZag decoding
        @JvmStatic
        fun zzb(value: Int): Int {
            // Example: 3 gives -1 xor 1 = -2, and 4 gives 0 xor 2 = 2. ushr shifts in a zero, so
            // the sign comes only from the low bit.
            return -(value and 1) xor (value ushr 1)
        }

        // ZigZag decoding
        @JvmStatic
        fun zzc(value: Long): Long {
            // Same mapping on Long, so the full 64-bit range decodes without truncation to Int.
            return -(value and 1L) xor (value ushr 1)
        }
    }
}
