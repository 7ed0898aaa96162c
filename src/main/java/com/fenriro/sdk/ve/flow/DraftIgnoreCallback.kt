/*
 * Draft callback that drops its argument; DRAFT_IGNORE_CALLBACK holds one shared instance of it.
 */
package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.core.data.Draft

internal class DraftIgnoreCallback : (Draft) -> Unit {
    override fun invoke(p0: Draft) {
        // ignore
    }
}

@JvmSynthetic
internal val DRAFT_IGNORE_CALLBACK = DraftIgnoreCallback()
