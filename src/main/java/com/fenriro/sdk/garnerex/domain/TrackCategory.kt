/*
 * Models one node in a chain of track categories linked by an optional parent, and makes it
 * Parcelable. findByType walks up that parent chain, and equals, hashCode and toString all recurse
 * through the whole chain. writeToParcel writes the parent inline after a 0 or 1 marker.
 * ParcelCreator reads the fields back in the same order and calls CREATOR again for the parent.
 */
package com.fenriro.sdk.garnerex.domain

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class TrackCategory(
    val id: Int,
    val title: String,
    val type: TrackType,
    val imageUri: Uri,
    private val parent: TrackCategory?
) : Parcelable {

    fun hasParent(): Boolean = parent != null

    fun isNotTracks(): Boolean = type != TrackType.TRACKS

    fun findByType(type: TrackType): TrackCategory? {
        // Checks this node first, then recurses upward, and returns null once the chain ends with
        // no match. For example, a TRACKS node with a GROUPS parent and a CATEGORY grandparent
        // reaches CATEGORY in two steps.
        return if (this.type == type) this else parent?.findByType(type)
    }

    enum class TrackType {
        CATEGORY,
        GROUPS,
        TRACKS
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackCategory) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (type != other.type) return false
        if (imageUri != other.imageUri) return false
        if (parent != other.parent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + imageUri.hashCode()
        result = 31 * result + (parent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TrackCategory(id=$id, title=$title, type=$type, imageUri=$imageUri, parent=$parent)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(title)
        // The enum is stored by name and read back with valueOf, so renaming a constant breaks
        // parcels written earlier.
        out.writeString(type.name)
        out.writeParcelable(imageUri, flags)
        if (parent == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            parent.writeToParcel(out, flags)
        }
    }

    class ParcelCreator : Parcelable.Creator<TrackCategory> {
        /**
         * Reads must follow writeToParcel exactly: id, title, type name, Uri, then the parent
         * marker and any nested parent.
         */
        override fun createFromParcel(parcel: Parcel) = TrackCategory(
            id = parcel.readInt(),
            title = parcel.readString()!!,
            type = TrackType.valueOf(parcel.readString()!!),
            imageUri = parcel.readParcelable<Uri>(TrackCategory::class.java.classLoader)!!,
            parent = if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel)
        )

        override fun newArray(size: Int) = arrayOfNulls<TrackCategory>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackCategory> = ParcelCreator()
    }
}
