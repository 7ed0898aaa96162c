/*
 * A gallery entry with every field defaulted, the URI to Uri.EMPTY; CREATOR rebuilds it by reading
 * a Parcel in the order writeToParcel writes it.
 */
package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class Empty(
    override val sourceUri: Uri = Uri.EMPTY,
    override val displayName: String? = null,
    val albumName: String = ""
) : SimpleGalleryResource() {

    companion object CREATOR : Parcelable.Creator<Empty> {
        override fun createFromParcel(parcel: Parcel): Empty {
            // Reads URI, display name and album name in write order; only the display name may
            // come back null.
            return Empty(
                parcel.readParcelable<Uri>(Empty::class.java.classLoader)!!,
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Empty?> {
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
    }
}
