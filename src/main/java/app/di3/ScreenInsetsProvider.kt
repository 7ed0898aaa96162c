/*
 * Produces four camera layout presets sized to the given screen. The top-aligned and mixed presets
 * are padded by dimension resources plus a caller-supplied offset, and the list is always returned
 * in the order top, bottom, mixed, right.
 */
package app.di3

import android.util.Size
import app.export.draft.DimenIds
import camera.LayoutProvider
import camera.ShapePreset
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

class ScreenInsetsProvider(private val scope: Scope) : LayoutProvider {

    override fun layoutItems(insetsOffset: Int, screenSize: Size): List<ShapePreset> {
        // The context is looked up from the scope on every call rather than stored, so the
        // provider keeps only the scope.
        val context = scope.androidContext()
        // getDimension returns pixels as a Float, so the Int offset is added in float arithmetic.
        // For example, a 24px dimen with an offset of 10 gives 34f.
        val topPadding = context.resources.getDimension(DimenIds.topInsetDimen) + insetsOffset
        val bottomPadding = context.resources.getDimension(DimenIds.bottomInsetDimen) + insetsOffset
        val top = ShapePreset.TopAlignedPreset(context, screenSize, topPadding = topPadding)
        // The bottom and right presets take no context or size, so only the other two follow the
        // screen and the insets.
        val bottom = ShapePreset.BottomRectPreset()
        val mixed = ShapePreset.MixedPreset(context, screenSize = screenSize, bottomPadding = bottomPadding)
        val right = ShapePreset.RightRectPreset()
        return listOf(top, bottom, mixed, right)
    }
}
