/*
 * Mutable effect record with a default for every field, so it can be built empty and filled in by
 * assignment.
 */
package com.fenriro.sdk.alvevo.data.source.model

import androidx.annotation.Keep

@Keep
data class ArEffect(
    var id: Int = 0,
    var name: String = "",
    var uri: String = "",
    var preview: String? = null,
    var eTag: String? = null,
    var default: Boolean = false,
    var typeId: Int = 1001,
    var arType: String = ""
)
