/*
 * Declares a single callback that receives a Draft to consume.
 */
package app.media.gallery

import com.fenriro.sdk.core.data.Draft

interface DraftConsumer {
    fun consume(draft: Draft)
}
