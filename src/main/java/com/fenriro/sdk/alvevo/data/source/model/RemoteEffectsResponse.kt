package com.fenriro.sdk.alvevo.data.source.model

import com.squareup.moshi.JsonClass

/**
 * The remote effect list; read by [RemoteEffectsResponseJsonAdapter].
 */
@JsonClass(generateAdapter = true)
data class RemoteEffectsResponse(val effects: List<RemoteEffect>)
