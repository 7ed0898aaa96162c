/*
 * Describes a gallery video with URI, optional display name, album name and duration, and makes it
 * Parcelable; CREATOR reads the fields back in the order writeToParcel writes them.
 */
package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class Video(
    override val sourceUri: Uri,
    override val displayName: String?,
    val albumName: String,
    val duration: Long
) : SimpleGalleryResource() {

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            return Video(
                parcel.readParcelable<Uri>(Video::class.java.classLoader)!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(sourceUri, flags)
        out.writeString(displayName)
        out.writeString(albumName)
        // Duration goes last, matching the final readLong in createFromParcel; both sides must
        // change together.
        out.writeLong(duration)
    }
}
