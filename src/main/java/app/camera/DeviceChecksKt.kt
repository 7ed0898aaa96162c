/*
 * Detects the device vendor by a case-insensitive substring match on the build manufacturer or
 * brand; either one matching is enough, and a null field counts as no match.
 */
package app.camera

import android.os.Build
import java.util.Locale

/**
 * Check if the current device is Samsung.
 */
val isSamsung: Boolean
    get() = (Build.MANUFACTURER?.lowercase(Locale.ENGLISH)?.contains("samsung") == true
            || Build.BRAND?.lowercase(Locale.ENGLISH)?.contains("samsung") == true)

val isXiaomi: Boolean
    get() = (Build.MANUFACTURER?.lowercase(Locale.ENGLISH)?.contains("xiaomi") == true
            || Build.BRAND?.lowercase(Locale.ENGLISH)?.contains("xiaomi") == true)
