/*
 * Describes a music track and writes it to and reads it back from an Android Parcel. The fields
 * are the id as a Serializable UUID, the title, the local Uri, and then the artist, which may be
 * null.
 */
package com.fenriro.sdk.core.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * @param id unique track id
 * @param artist optional
 * @param localUri local uri of the track
 */
data class TrackData(
    val id: UUID,
    val title: String,
    val localUri: Uri,
    val artist: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeString(title)
        out.writeParcelable(localUri, flags)
        // writeString accepts null, so a missing artist comes back as null; the reader does not
        // force this value to be non-null.
        out.writeString(artist)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TrackData> = object : Parcelable.Creator<TrackData> {
            override fun createFromParcel(parcel: Parcel): TrackData {
                // Reads the fields in the order writeToParcel wrote them; a null title or Uri
                // makes the !! throw.
                return TrackData(
                    parcel.readSerializable() as UUID,
                    parcel.readString()!!,
                    parcel.readParcelable(TrackData::class.java.classLoader)!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<TrackData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
