package com.fenriro.sdk.veui.domain.textonvideo

import android.os.Parcel
import android.os.Parcelable

/**
 * Contains the customization params used to compose text on video item.
 *
 * @param text                  any available string to show
 * @param alignmentType         text alignment type
 * @param foregroundColorRes    font foreground color resource
 * @param backgroundColorRes    text background color resource
 * @param typefaceIndex         typeface index that defines which typeface to use
 * @param isTextFillBackground  fill the text background with solid color
 * @param textFontName          name of the text font
 */
data class TextOnVideoAppearanceParams(
    val text: String,
    val alignmentType: Int,
    val foregroundColorRes: Int,
    val backgroundColorRes: Int,
    val typefaceIndex: Int,
    val isTextFillBackground: Boolean,
    val textFontName: String
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them. Changing one order without the
     * other shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(text)
            writeInt(alignmentType)
            writeInt(foregroundColorRes)
            writeInt(backgroundColorRes)
            writeInt(typefaceIndex)
            // The Boolean is stored as an Int, 1 or 0. The reader treats any nonzero value as
            // true.
            writeInt(if (isTextFillBackground) 1 else 0)
            writeString(textFontName)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextOnVideoAppearanceParams> {
            override fun createFromParcel(parcel: Parcel): TextOnVideoAppearanceParams {
                return TextOnVideoAppearanceParams(parcel)
            }

            override fun newArray(size: Int): Array<TextOnVideoAppearanceParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
