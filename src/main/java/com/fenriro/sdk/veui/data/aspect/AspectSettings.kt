package com.fenriro.sdk.veui.data.aspect

import android.os.Parcelable
import androidx.annotation.Keep
import com.fenriro.sdk.core.AspectRatio

/**
 * Settings holder for singular aspect that is designated in [aspectRatio]
 */
@Keep
interface AspectSettings : Parcelable {
    /**
     * Implementations must be Parcelable, so they can be passed inside a Bundle.
     */
    val textRes: Int
    val iconRes: Int
    val aspectRatio: AspectRatio
}
