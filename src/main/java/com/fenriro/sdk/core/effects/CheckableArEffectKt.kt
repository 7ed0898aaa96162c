package com.fenriro.sdk.core.effects

import android.webkit.URLUtil

/**
 * Returns if this object has local url
 * @see [URLUtil.isNetworkUrl]
 */
val CheckableArEffect.isNotNetworkUrl: Boolean
    get() = !URLUtil.isNetworkUrl(arEffect.uri)
