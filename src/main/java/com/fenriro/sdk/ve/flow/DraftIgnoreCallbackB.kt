/*
 * Accepts a Draft and does nothing with it when invoked.
 */
package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.core.data.Draft

/**
 * Ignore callback
 */
internal class DraftIgnoreCallbackB : (Draft) -> Unit {
    override fun invoke(p0: Draft) {
        // ignore
    }
}
