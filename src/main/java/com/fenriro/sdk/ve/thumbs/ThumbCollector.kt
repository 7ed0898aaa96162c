package com.fenriro.sdk.ve.thumbs

/**
 * ThumbCollectorThread tries collectors in list order and stops at the first success.
 */
internal interface ThumbCollector {

    /**
     * True ends the first-frames search.
     */
    fun isCollected(): Boolean

    fun updateRanges(config: ThumbRequestParams.ThumbsConfig, videoRangesParams: List<ThumbSingleVideoParams>)

    // Returns true when the indices were collected
    fun collectIndices(indices: List<IntRange>): Boolean

    fun destroy()

    fun stop()
}
