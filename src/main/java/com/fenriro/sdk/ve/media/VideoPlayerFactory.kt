/*
 * Creates a VideoSource for a Uri, wired to a MediaEvent output and a format Listener.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri

interface VideoPlayerFactory {

    fun create(
        context: Context,
        sourceUri: Uri,
        output: MediaEvent,
        formatListener: VideoSource.Listener
    ): VideoSource
}
