/*
 * Supplies a FrameDecoder for a given media Uri on request.
 */
package app.effects.render

import android.net.Uri

interface FrameDecoderProvider {
    fun createDecoder(uri: Uri): FrameDecoder
}
