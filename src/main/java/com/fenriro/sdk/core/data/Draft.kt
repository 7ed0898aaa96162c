/*
 * Describes a saved draft with its preview, directory, duration and an optional parent draft, and
 * writes it to and reads it back from an Android Parcel. The write order and the read order must
 * match field for field: index, timestamp, preview (Uri, then rotation name), directory as a
 * Serializable File, duration, then a 0 or 1 flag followed by the parent. The parent is written
 * the same way, so a whole chain of ancestors is stored one level after another.
 */
package com.fenriro.sdk.core.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.core.Rotation
import java.io.File

/**
 * Basic draft model.
 */
data class Draft(

    /**
     * Index of the draft among the drafts created on the same day.
     */
    val sameDayIndex: Int,
    val creationTimestampMs: Long,
    val preview: Preview,
    val dir: File,
    val durationMs: Long,
    val parent: Draft?
) : Parcelable {

    data class Preview(val uri: Uri, val rotation: Rotation) : Parcelable {

        companion object PreviewCompanion {

            /**
             * A single shared instance, so every call to empty() returns the same object.
             */
            private val EMPTY = Preview(uri = Uri.EMPTY, rotation = Rotation.ROTATION_0)

            @JvmStatic
            fun empty() = EMPTY

            @JvmField
            val CREATOR: Parcelable.Creator<Preview> = object : Parcelable.Creator<Preview> {
                override fun createFromParcel(parcel: Parcel): Preview {
                    // Reads the fields in the order writeToParcel wrote them; valueOf throws if
                    // the stored name matches no Rotation constant.
                    return Preview(
                        parcel.readParcelable(Preview::class.java.classLoader)!!, Rotation.valueOf(parcel.readString()!!)
                    )
                }

                override fun newArray(size: Int): Array<Preview?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(uri, flags)
            out.writeString(rotation.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(sameDayIndex)
        out.writeLong(creationTimestampMs)
        // Writes the preview inline with no class name, so CREATOR reads it back through
        // Preview.CREATOR rather than readParcelable.
        preview.writeToParcel(out, flags)
        out.writeSerializable(dir)
        out.writeLong(durationMs)

        // The flag tells the reader whether any parent fields follow. A 0 means none follow; a 1
        // means the parent's fields come next.
        if (parent == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            parent.writeToParcel(out, flags)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Draft> = object : Parcelable.Creator<Draft> {
            override fun createFromParcel(parcel: Parcel): Draft {
                // Kotlin evaluates the arguments in order, which matches the write order; the last
                // argument calls createFromParcel again when a parent was written.
                return Draft(
                    parcel.readInt(),
                    parcel.readLong(),
                    Preview.CREATOR.createFromParcel(parcel),
                    parcel.readSerializable() as File,
                    parcel.readLong(),
                    if (parcel.readInt() == 0) null else createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<Draft?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * @return true if drafts have the same time of creation (milliseconds precise)
     */
    fun isSameCreationTime(other: Draft): Boolean =
        creationTimestampMs == other.creationTimestampMs
}
