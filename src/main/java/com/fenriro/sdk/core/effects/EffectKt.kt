package com.fenriro.sdk.core.effects

import android.webkit.URLUtil

/**
 * Returns if this object has local url
 * @see [isNetworkEffect]
 */
val Effect.isLocalEffect: Boolean
    get() = !isNetworkEffect

/**
 * Returns if this object has network url
 * @see [URLUtil.isNetworkUrl]
 */
val Effect.isNetworkEffect: Boolean
    get() = URLUtil.isNetworkUrl(effectUri.toString())
