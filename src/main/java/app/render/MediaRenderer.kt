/*
 * Contract for an object that reports support, builds a RenderEngine for a given Size, returns an
 * engine from getEngine and can be reset.
 */
package app.render

import android.util.Size

interface MediaRenderer {

    fun isSupported(): Boolean

    fun createEngine(size: Size): RenderEngine

    fun getEngine(): RenderEngine

    fun reset()

}
