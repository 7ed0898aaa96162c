/*
 * Describes a gallery picture by URI, optional display name and album name, and makes it
 * Parcelable; CREATOR rebuilds it by reading the fields in the same order writeToParcel writes
 * them.
 */
package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class Picture(
    override val sourceUri: Uri,
    override val displayName: String?,
    val albumName: String
) : SimpleGalleryResource() {

    companion object CREATOR : Parcelable.Creator<Picture> {
        override fun createFromParcel(parcel: Parcel): Picture {
            return Picture(
                parcel.readParcelable<Uri>(Picture::class.java.classLoader)!!,
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Picture?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Changing this write order needs the same change in createFromParcel, since fields carry no
     * keys.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(sourceUri, flags)
        out.writeString(displayName)
        out.writeString(albumName)
    }
}
