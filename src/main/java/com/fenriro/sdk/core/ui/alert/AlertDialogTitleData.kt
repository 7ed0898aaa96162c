/*
 * Carries an alert dialog's title text and drawable icon resource id through a Parcel, written as
 * a string then an int and read back in that order.
 */
package com.fenriro.sdk.core.ui.alert

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

data class AlertDialogTitleData(
    val title: String,
    @DrawableRes val iconResId: Int
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<AlertDialogTitleData> {
        override fun createFromParcel(parcel: Parcel): AlertDialogTitleData {
            // title is non-null in the constructor, so a null string read here throws.
            return AlertDialogTitleData(
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<AlertDialogTitleData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeInt(iconResId)
    }
}
