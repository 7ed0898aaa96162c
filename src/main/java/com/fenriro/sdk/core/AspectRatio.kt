/*
 * Holds one aspect ratio as a Double; @Keep stops minifiers from removing it.
 */
package com.fenriro.sdk.core

import androidx.annotation.Keep

@Keep
data class AspectRatio(val aspect: Double)
