package app.export3

import android.os.Bundle
import android.os.Parcelable
import app.export4.VideoInfo
import kotlinx.coroutines.Deferred

/**
 * Single-method interface, so a lambda can act as the starter.
 */
internal fun interface ExportStarter {

    /**
     * Starts export of the given videos and returns the pending result bundle.
     */
    fun start(inputData: Parcelable?, videosInfo: List<VideoInfo>): Deferred<Bundle>
}
