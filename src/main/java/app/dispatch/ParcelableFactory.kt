/*
 * Rebuilds many parcelable types through one Parcelable.Creator. The constructor's type code picks
 * which object createFromParcel builds and which element type newArray allocates. Each branch must
 * read values in exactly the order its writer wrote them, because Parcel values are positional and
 * unnamed. Codes 0 to 16 map to fixed types, and any other code, including a negative one, falls
 * to the CacheKey branch.
 */
package app.dispatch

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.Z_2
import androidx.fragment.app.f0_2
import androidx.fragment.app.j0_2
import androidx.recyclerview.widget.D_2
import androidx.recyclerview.widget.v0_2
import androidx.recyclerview.widget.w0_2
import androidx.versionedparcelable.ParcelImpl
import cache.CacheKey
import com.google.android.material.datepicker.p_2
import layout.Layout
import widget.Saved

// Parcelable.Creator shared by several parcelable types, selected by type.
class ParcelableFactory(val type: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(parcel: Parcel): Any {
        return when (type) {
            // The constructor receives the parcel first, so value takes whatever int comes after
            // the values the constructor consumes.
            0 -> JoystickConfig(parcel).apply {
                value = parcel.readInt()
            }
            1 -> ActivityResult(parcel)
            2 -> {
                // The sender is required, and !! throws NullPointerException if it comes back
                // null. The fill-in intent may be null, and the two ints follow in
                // mask-then-values order.
                val intentSender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
                val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
                val flagsMask = parcel.readInt()
                val flagsValues = parcel.readInt()
                IntentSenderRequest(intentSender, fillInIntent, flagsMask, flagsValues)
            }
            3 -> androidx.fragment.app.b_2(parcel)
            4 -> androidx.fragment.app.c_2(parcel)
            5 -> Z_2().apply {
                c = parcel.readString()
                h = parcel.readInt()
            }
            6 -> f0_2().apply {
                c = parcel.createStringArrayList()
                h = parcel.createStringArrayList()
                i = parcel.createTypedArray(androidx.fragment.app.b_2.CREATOR)
                j = parcel.readInt()
                k = parcel.readString()
                l = parcel.createStringArrayList()
                m = parcel.createTypedArrayList(androidx.fragment.app.c_2.CREATOR)
                n = parcel.createTypedArrayList(Z_2.CREATOR)
            }
            7 -> j0_2(parcel)
            8 -> D_2().apply {
                c = parcel.readInt()
                h = parcel.readInt()
                // Booleans travel as ints, and only 1 gives true; 0, 2 or any other value gives
                // false.
                i = parcel.readInt() == 1
            }
            9 -> v0_2().apply {
                c = parcel.readInt()
                h = parcel.readInt()
                j = parcel.readInt() == 1
                // A length of zero or less leaves i unset, so an empty array and a missing one
                // read back the same way. For example, length 3 allocates IntArray(3) and fills it
                // from the next three ints.
                val length = parcel.readInt()
                if (length > 0) {
                    i = IntArray(length)
                    parcel.readIntArray(i)
                }
            }
            10 -> w0_2().apply {
                c = parcel.readInt()
                h = parcel.readInt()
                i = parcel.readInt()
                // The count read into i also sizes j, and k does the same for l, so each count
                // must precede its array in the parcel.
                if (i > 0) {
                    j = IntArray(i)
                    parcel.readIntArray(j)
                }
                k = parcel.readInt()
                if (k > 0) {
                    l = IntArray(k)
                    parcel.readIntArray(l)
                }
                n = parcel.readInt() == 1
                o = parcel.readInt() == 1
                p = parcel.readInt() == 1
                m = parcel.readArrayList(v0_2::class.java.classLoader)
            }
            11 -> Layout(parcel).apply {
                // readValue reads a type tag before the value, so a null written with writeValue
                // comes back as null, which the Int? cast allows.
                value = parcel.readValue(Layout::class.java.classLoader) as Int?
            }

            12 -> {
                // The reads run first, second, third, validator, number, but the constructor takes
                // first, second, validator, third, number. Reading into locals keeps the parcel
                // order while the call uses the parameter order.
                val first = parcel.readParcelable<p_2>(p_2::class.java.classLoader)
                val second = parcel.readParcelable<p_2>(p_2::class.java.classLoader)
                val third = parcel.readParcelable<p_2>(p_2::class.java.classLoader)
                val validator = parcel.readParcelable<com.google.android.material.datepicker.e_2>(
                    com.google.android.material.datepicker.e_2::class.java.classLoader
                )
                val number = parcel.readInt()
                com.google.android.material.datepicker.b_2(first, second, validator, third, number)
            }

            13 -> com.google.android.material.datepicker.e_2(parcel.readLong())
            // Kotlin evaluates arguments left to right, so the first int in the parcel becomes the
            // first argument.
            14 -> p_2.a(parcel.readInt(), parcel.readInt())
            15 -> ParcelImpl(parcel)
            16 -> Saved(parcel).apply {
                // A byte of 0 gives false, and any other byte, such as 1 or 255, gives true.
                flag = parcel.readByte() != 0.toByte()
            }
            else -> {
                // Expected layout is a name string, a count, then that many key and value string
                // pairs, and any null string makes !! throw. LinkedHashMap keeps parcel order, and
                // a repeated key keeps its first position but its last value.
                val n = parcel.readString()!!
                val size = parcel.readInt()
                val map = LinkedHashMap<String, String>(size)
                for (i in 0 until size) {
                    val key = parcel.readString()!!
                    val value = parcel.readString()!!
                    map.put(key, value)
                }

                CacheKey(n, map)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (type) {
            0 -> arrayOfNulls<JoystickConfig>(size)
            1 -> arrayOfNulls<ActivityResult>(size)
            2 -> arrayOfNulls<IntentSenderRequest>(size)
            3 -> arrayOfNulls<androidx.fragment.app.b_2>(size)
            4 -> arrayOfNulls<androidx.fragment.app.c_2>(size)
            5 -> arrayOfNulls<Z_2>(size)
            6 -> arrayOfNulls<f0_2>(size)
            7 -> arrayOfNulls<j0_2>(size)
            8 -> arrayOfNulls<D_2>(size)
            9 -> arrayOfNulls<v0_2>(size)
            10 -> arrayOfNulls<w0_2>(size)
            11 -> arrayOfNulls<Layout>(size)
            12 -> arrayOfNulls<com.google.android.material.datepicker.b_2>(size)
            13 -> arrayOfNulls<com.google.android.material.datepicker.e_2>(size)
            14 -> arrayOfNulls<p_2>(size)
            15 -> arrayOfNulls<ParcelImpl>(size)
            16 -> arrayOfNulls<Saved>(size)
            else -> arrayOfNulls<CacheKey>(size)
        } as Array<Any?>
    }
}
