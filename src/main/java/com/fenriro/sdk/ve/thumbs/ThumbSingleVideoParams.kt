/*
 * Pairs one video's computed thumb layout with its original request for the collectors.
 */
package com.fenriro.sdk.ve.thumbs

internal data class ThumbSingleVideoParams(
    val meta: ThumbCollectorThread.ResultVideoThumbsMeta.SingleVideoRangeThumbsMeta,
    val requestParams: ThumbRequestParams.ThumbVideoRequestParams,
)
