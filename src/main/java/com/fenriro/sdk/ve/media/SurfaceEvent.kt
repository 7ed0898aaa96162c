/*
 * Event handing over a render surface, a lock that brackets frames, and a holder for the latest
 * timestamp.
 */
package com.fenriro.sdk.ve.media

import android.view.Surface

class SurfaceEvent(
    val surface: Surface,
    val lock: SurfaceLock,
    val timestampRetriever: TimestampHolder
) : MediaEvent() {
    class TimestampHolder {
        /**
         * Starts at -1; it is volatile so that a write on one thread is seen by other threads.
         */
        @Volatile
        var timestamp = -1L
    }

    interface SurfaceLock {
        fun lock()
        fun unlock()
        fun beginFrame()
        fun endFrame()
    }
}
