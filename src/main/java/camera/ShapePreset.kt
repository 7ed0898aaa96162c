/*
 * Builds picture-in-picture layouts that place a camera source and an extra source inside a draw
 * area. Each preset keeps a little mutable state that applyAction changes and returns the same
 * instance. getExcludedActions reports which actions fall outside that state. createLayout returns
 * a two-entry PipParamsComposition that holds method references to the preset's own shape
 * functions. Each shape function takes the draw size and the video size and returns a
 * PipSourceDrawData: integer bounds in draw coordinates plus an optional PathShape sized to the
 * scaled video. The functions read the preset's fields when they are invoked, not when
 * createLayout runs.
 */
package camera

import android.content.Context
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.shapes.PathShape
import android.util.Size
import overlay.CameraLayout
import overlay.OverlayAction
import app.pip2.PipParam
import app.pip2.PipParamType
import app.pip2.PipParamsComposition
import app.pip2.PipSourceDrawData
import res.Dimens
import res.Drawables
import res.Strings
import app.android.toInt

sealed class ShapePreset(
    override val iconRes: Int,
    override val stringRes: Int,
) : CameraLayout {

    /**
     * Equality depends only on the two resource ids, so two instances of the same preset compare
     * equal whatever their toggles, alignments or constructor arguments.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShapePreset) return false
        if (iconRes != other.iconRes) return false
        return stringRes == other.stringRes
    }

    /**
     * Kept consistent with equals by hashing the same two ids; for example, iconRes 2 and
     * stringRes 5 give 2 * 31 + 5 = 67.
     */
    override fun hashCode(): Int = iconRes * 31 + stringRes

    // The camera source fills the whole frame; the extra source is drawn either as a
    // rounded shape (AlignCenter) or as a rounded cropped shape (AlignLeft), chosen by mode.
    class MixedPreset(
        context: Context,
        isCameraMain: Boolean = true,
        private val excludeActions: List<Actions> = emptyList(),
        private val physicalScreenSize: Size,
        private val topOffsetPx: Float = context.resources.getDimension(Dimens.DIMEN_MIXED_TOP_OFFSET),
        private val startOffsetPx: Float = context.resources.getDimension(Dimens.DIMEN_MIXED_START_OFFSET),
        private val videoRadiusPx: Float = context.resources.getDimension(Dimens.DIMEN_MIXED_VIDEO_RADIUS),
    ) : ShapePreset(Drawables.MIXED, Strings.MIXED) {
        /**
         * getExcludedActions starts from these five actions.
         */
        private val actionSet = setOf<Actions>(
            Actions.ToggleAction, Actions.AlignLeft, Actions.AlignCenter, Actions.AlignRight, Actions.AlignBottom
        )
        /**
         * When true, createLayout gives the EXTRA type the full-frame fitted shape and the CAMERA
         * type the overlay shape.
         */
        private var extraIsMain = !isCameraMain
        /**
         * Only AlignRight or AlignBottom is ever stored here; it decides whether buildFittedShape
         * fits the frame height or the frame width.
         */
        private var alignment: OverlayAction = Actions.AlignRight
        /**
         * Receives every action that is not a toggle, AlignRight or AlignBottom. shapeForExtra
         * accepts only AlignCenter and AlignLeft and throws for any other value.
         */
        private var mode: OverlayAction = Actions.AlignCenter


        /**
         * Returns the same instance through also, so callers can chain calls and still hold one
         * object.
         */
        override fun applyAction(action: OverlayAction): CameraLayout = also {
            when (action) {
                Actions.ToggleAction -> extraIsMain = !extraIsMain
                Actions.AlignRight -> alignment = Actions.AlignRight
                Actions.AlignBottom -> alignment = Actions.AlignBottom
                else -> mode = action
            }
        }

        /**
         * With the defaults (alignment AlignRight, mode AlignCenter) and no caller exclusions, the
         * result is ToggleAction, AlignLeft and AlignBottom.
         */
        override fun getExcludedActions() = actionSet - alignment - mode - excludeActions

        override fun createLayout(): PipParamsComposition {
            // Toggling swaps which source is treated as the main one, not the draw order
            val (cameraType, extraType) = if (extraIsMain) {
                PipParamType.EXTRA to PipParamType.CAMERA
            } else {
                PipParamType.CAMERA to PipParamType.EXTRA
            }
            // The first entry always gets the full-frame fitted shape and the second the overlay
            // shape; only the type labels attached to them swap.
            return PipParamsComposition(
                listOf(
                    PipParam(cameraType, ::shapeForCamera),
                    PipParam(extraType, ::shapeForExtra)
                )
            )
        }

        private fun shapeForCamera(drawSize: Size, videoSize: Size) =
            buildFittedShape(drawSize, videoSize)

        private fun shapeForExtra(drawSize: Size, videoSize: Size) = when (mode) {
            Actions.AlignCenter -> buildRoundedShape(drawSize, videoSize)
            Actions.AlignLeft -> buildRoundedCropShape(drawSize, videoSize)
            else -> throw IllegalArgumentException("Not supported mode")
        }

        /**
         * Scales the video to cover or fit the whole draw area, centred, and clips it with a
         * window the size of the draw area.
         */
        private fun buildFittedShape(drawSize: Size, videoSize: Size): PipSourceDrawData {
            val maxWidth = drawSize.width.toFloat()
            val maxHeight = drawSize.height.toFloat()
            val isVideoLandscape = videoSize.width >= videoSize.height
            val isVideoVertical = videoSize.width < videoSize.height
            val isRightAligned = alignment == Actions.AlignRight
            val isBottomAligned = alignment == Actions.AlignBottom

            // Fits the height for a landscape video with AlignRight or a vertical video with
            // AlignBottom, and fits the width otherwise. A square video counts as landscape.
            val (width, height) = if (isVideoLandscape && isRightAligned || isVideoVertical && isBottomAligned ) {
                // Example: draw 1080x1920 with a 1920x1080 video under AlignRight gives ratio
                // 1920/1080 and a scaled size of about 3413x1920, wider than the frame.
                val ratio = maxHeight / videoSize.height
                ratio * videoSize.width to maxHeight
            } else {
                val ratio = maxWidth / videoSize.width
                maxWidth to ratio * videoSize.height
            }
            val rect = RectF(0f, 0f, width, height).apply {
                // Centres the scaled video. In the example the left edge moves to about -1167, so
                // the video overhangs both sides equally.
                offset((maxWidth - width) / 2f, (maxHeight - height) / 2f)
            }
            // roundOut floors left and top and ceils right and bottom, so the integer bounds never
            // shrink the float rectangle.
            val bounds = Rect().apply { rect.roundOut(this) }
            val shape = Path().apply {
                val excessWidth = (width - maxWidth).coerceAtLeast(0f)
                val excessHeight = (height - maxHeight).coerceAtLeast(0f)
                // The clip window is draw-sized and shifted by half the overflow in the shape's
                // own coordinates. In the example it runs from about 1167 to 2247 on x, the part
                // of the video that lies on screen.
                addRect(excessWidth / 2f, excessHeight / 2f, maxWidth + excessWidth / 2f, maxHeight + excessHeight / 2f, Path.Direction.CW)
            }
            return PipSourceDrawData(bounds, PathShape(shape, width, height))
        }

        /**
         * Draws the extra source at 40% of the draw width as a rounded square centred on a
         * rectangle that keeps the video's aspect.
         */
        private fun buildRoundedShape(drawSize: Size, videoSize: Size): PipSourceDrawData {
            val isVideoLandscape = videoSize.width >= videoSize.height
            val baseWidth = drawSize.width * 0.4f
            val baseHeight = when {
                // baseHeight is always the longer side: baseWidth times the video's long-to-short
                // ratio.
                isVideoLandscape -> baseWidth / videoSize.height * videoSize.width
                else -> baseWidth / videoSize.width * videoSize.height
            }
            // Example: draw width 1080 with a 1920x1080 video gives base 432 and 768, so the
            // rectangle is 768x432.
            val (rectWidth, rectHeight) = if (isVideoLandscape) baseHeight to baseWidth else baseWidth to baseHeight
            val layoutOffset = physicalScreenSize.scalePoint(PointF(startOffsetPx, topOffsetPx), drawSize)
            val isLandscape = rectWidth >= rectHeight
            // The corner radius equals the short side, so the rounded square it clips spans the
            // rectangle's short side.
            val radius = rectHeight
            // Half the difference between the long and short sides centres the square on the long
            // axis. In the example excessX = 384 - 216 = 168, so the square covers 168 to 600.
            val excessX = if (isLandscape) rectWidth / 2f - rectHeight / 2f else 0f
            val excessY = if (isLandscape) 0f else rectHeight / 2f - rectWidth / 2f
            val rect = RectF(0f, 0f, rectWidth, rectHeight).apply {
                // The draw height times the physical screen's width-to-height ratio is the screen
                // width at draw scale. Half the draw width minus half that width is the left edge
                // of a screen-shaped region centred in the draw area. The start offset is added to
                // it, and subtracting the excess puts the visible square, not the full rectangle,
                // at that point.
                offset(
                    drawSize.width / 2f - (drawSize.height.toFloat() / physicalScreenSize.height * physicalScreenSize.width) / 2f + layoutOffset.x - excessX,
                    layoutOffset.y - excessY
                )
            }
            val shape = Path().apply {
                addRoundRect(excessX, excessY, rectWidth - excessX, rectHeight - excessY, radius, radius, Path.Direction.CW)
            }
            val bounds = Rect().apply { rect.roundOut(this) }
            return PipSourceDrawData(bounds, PathShape(shape, rectWidth, rectHeight))
        }

        /**
         * Fits the extra video inside a box 40% of the draw width by 30% of its height, and rounds
         * its corners with the scaled video radius.
         */
        private fun buildRoundedCropShape(drawSize: Size, videoSize: Size): PipSourceDrawData {
            val radius = physicalScreenSize.scalePoint(PointF(videoRadiusPx, videoRadiusPx), drawSize)
            val rectMaxWidth = drawSize.width * 0.4f
            val rectMaxHeight = drawSize.height * 0.3f
            val videoRatio = videoSize.width.toDouble() / videoSize.height
            val rectRatio = rectMaxWidth / rectMaxHeight
            // A video at least as wide as the box fills the box width and uses the x radius;
            // otherwise it fills the box height and uses the y radius. Example: draw 1080x1920
            // gives a 432x576 box (ratio 0.75), so a 1920x1080 video becomes 432x243.
            var (width, height, cornerRadius) = if (videoRatio >= rectRatio) {
                Triple(rectMaxWidth, rectMaxWidth / videoSize.width * videoSize.height, radius.x)
            } else {
                Triple(rectMaxHeight / videoSize.height * videoSize.width, rectMaxHeight, radius.y)
            }
            val layoutOffset = physicalScreenSize.scalePoint(PointF(startOffsetPx, topOffsetPx), drawSize)
            // Uses the same screen-shaped left edge and offsets as buildRoundedShape, with no
            // excess to subtract because the path covers the whole rectangle.
            val rect = RectF(0f, 0f, width, height).apply { offset(
                drawSize.width / 2f - (drawSize.height.toFloat() / physicalScreenSize.height * physicalScreenSize.width) / 2f + layoutOffset.x,
                layoutOffset.y
            ) }
            val shape = Path().apply { addRoundRect(0f, 0f, width, height, cornerRadius, cornerRadius, Path.Direction.CW) }
            val bounds = Rect().apply { rect.roundOut(this) }
            return PipSourceDrawData(bounds, PathShape(shape, width, height))
        }

        companion object
    }

    /**
     * Stacks the two sources vertically: the camera sits in a half-width square slot at the top,
     * or at the bottom when toggled, and the extra source fills the space beside it.
     */
    class TopAlignedPreset(
        context: Context,
        private val physicalScreenSize: Size,
        isCameraAlignTop: Boolean = true,
        private val excludeActions: List<Actions> = emptyList(),
        private val topOffsetPx: Float = context.resources.getDimension(Dimens.DIMEN_TOP_ALIGNED_TOP_OFFSET),
        private val bottomOffsetPx: Float = context.resources.getDimension(Dimens.DIMEN_TOP_ALIGNED_BOTTOM_OFFSET),
        private val centerOffsetPx: Float = context.resources.getDimension(Dimens.DIMEN_TOP_ALIGNED_CENTER_OFFSET),
        private val cameraVideoRadiusPx: Float = context.resources.getDimension(Dimens.DIMEN_TOP_ALIGNED_VIDEO_RADIUS),
    ) : ShapePreset(Drawables.TOP_ALIGNED, Strings.TOP_ALIGNED) {
        /**
         * Flipped by ToggleAction. It moves the camera slot to the bottom and the extra source
         * above it.
         */
        private var alignBottom = !isCameraAlignTop
        /**
         * Any action other than ToggleAction is stored here; only AlignCenter changes the shape,
         * by making the corner radius as large as the slot.
         */
        private var alignment: OverlayAction = Actions.AlignCenter
        private val actionSet = setOf<Actions>(Actions.ToggleAction, Actions.AlignLeft, Actions.AlignCenter)

        override fun applyAction(action: OverlayAction): CameraLayout {
            if (action == Actions.ToggleAction) {
                alignBottom = !alignBottom
            } else alignment = action
            return this
        }

        override fun createLayout(): PipParamsComposition {
            return PipParamsComposition(listOf(
                PipParam(PipParamType.CAMERA, ::shapeForCamera),
                PipParam(PipParamType.EXTRA, ::shapeForExtra)
            ))
        }

        override fun getExcludedActions() = actionSet - alignment - excludeActions

        private fun shapeForCamera(drawSize: Size, videoSize: Size) =
            buildTopShape(drawSize, videoSize)

        private fun shapeForExtra(drawSize: Size, videoSize: Size) =
            buildBottomShape(drawSize, videoSize)

        /**
         * The camera slot is a square whose side is half the draw width. The video is scaled to
         * that width, and its rectangle is centred vertically inside the square.
         */
        private fun buildTopShape(drawSize: Size, videoSize: Size): PipSourceDrawData {
            val startOffset = physicalScreenSize.scalePoint(PointF(0f, topOffsetPx), drawSize)
            val endOffset = physicalScreenSize.scalePoint(PointF(0f, bottomOffsetPx), drawSize)
            var cornerRadius = physicalScreenSize.scalePoint(
                PointF(cameraVideoRadiusPx, cameraVideoRadiusPx),
                drawSize
            ).x
            val videoWidth = drawSize.width * 0.5f
            val videoHeight = videoWidth / videoSize.width * videoSize.height
            var layoutOffsetY = startOffset.y
            if (alignBottom) {
                // The slot's side (videoWidth), not the video height, is measured up from the
                // bottom offset, so the square slot ends endOffset above the bottom edge.
                layoutOffsetY = drawSize.height - endOffset.y - videoWidth
            }
            val layoutOffsetX = (drawSize.width - videoWidth) / 2
            if (alignment == Actions.AlignCenter) {
                cornerRadius = videoWidth
            }

            val rect = RectF(layoutOffsetX, layoutOffsetY, layoutOffsetX + videoWidth, layoutOffsetY + videoHeight)
            // Example: draw width 1080 with a 1920x1080 video gives a 540x303.75 rectangle.
            // Shifting it down by 118.125 puts its centre at the centre of the 540 square slot.
            val diffOffset = rect.width() / 2f - rect.height() / 2f
            rect.offset(0f, diffOffset)

            val shape = Path().apply {
                moveTo(videoWidth, videoHeight)
                // In the shape's coordinates this spans a videoWidth-sized square from diffOffset
                // + videoHeight - videoWidth to diffOffset + videoHeight. In the example that is
                // -118.125 to 421.875, centred on the video's middle at 151.875.
                addRoundRect(0f, diffOffset + videoHeight, videoWidth, diffOffset + videoHeight - videoWidth, cornerRadius, cornerRadius, Path.Direction.CW)
            }
            return PipSourceDrawData(Rect().also { rect.roundOut(it) }, PathShape(shape, videoWidth, videoHeight))
        }

        /**
         * Places the extra source in the space left by the camera slot and returns no clip shape,
         * so only its bounds apply.
         */
        private fun buildBottomShape(drawSize: Size, videoSize: Size): PipSourceDrawData {
            val startOffset = physicalScreenSize.scalePoint(PointF(0f, topOffsetPx), drawSize)
            val centerOffset = physicalScreenSize.scalePoint(PointF(0f, centerOffsetPx), drawSize)
            val endOffset = physicalScreenSize.scalePoint(PointF(0f, bottomOffsetPx), drawSize)
            val videoWidth = drawSize.width * 0.5f

            // A landscape video takes the full draw width. A vertical one takes all the height
            // left after the square slot and the three offsets. Example: draw 1080x1920 with zero
            // offsets gives 1920 - 540 = 1380.
            val videoHeight = if (videoSize.width >= videoSize.height) {
                val ratio = drawSize.width.toFloat() / videoSize.width
                ratio * videoSize.height
            } else {
                drawSize.height - videoWidth - startOffset.y - endOffset.y - centerOffset.y
            }
            // Starts just below the top square slot and the centre gap. When the slot sits at the
            // bottom, the rectangle ends just above the slot and the gap instead.
            var layoutOffsetY = videoWidth + startOffset.y + centerOffset.y
            if (alignBottom) {
                layoutOffsetY = drawSize.height - endOffset.y - centerOffset.y - videoWidth - videoHeight
            }

            val rect = if (videoSize.width >= videoSize.height) {
                RectF(0f, layoutOffsetY, drawSize.width.toFloat(), layoutOffsetY + videoHeight)
            } else {
                // A vertical video keeps its aspect within the computed height and is centred. In
                // the example, 1080x1920 becomes about 776x1380, starting at x ≈ 152.
                val ratio = videoHeight / videoSize.height
                val videoWidthRect = ratio * videoSize.width
                val layoutOffsetX = (drawSize.width - videoWidthRect) / 2
                RectF(layoutOffsetX, layoutOffsetY, layoutOffsetX + videoWidthRect, layoutOffsetY + videoHeight)
            }
            return PipSourceDrawData(Rect().also { rect.roundOut(it) }, null)
        }

        companion object
    }

    /**
     * Splits the draw area into left and right halves and always puts the camera in one half and
     * the extra source in the other.
     */
    class RightRectPreset(
        isCameraAlignLeft: Boolean = true,
        private val excludeActions: List<Actions> = emptyList()
    ) : ShapePreset(Drawables.RIGHT_RECT, Strings.RIGHT_RECT) {
        /**
         * Flipped by ToggleAlign. Because the extra source uses the negation, the two sources swap
         * halves.
         */
        private var alignRight = !isCameraAlignLeft
        private var alignment: OverlayAction = Actions.AlignRight
        /**
         * Here the toggle is ToggleAlign, not ToggleAction as in the other presets.
         */
        private val actionSet = setOf<Actions>(Actions.ToggleAlign, Actions.AlignBottom, Actions.AlignRight)

        override fun applyAction(action: OverlayAction): CameraLayout {
            if (action == Actions.ToggleAlign) {
                alignRight = !alignRight
            } else alignment = action

            return this
        }

        override fun createLayout(): PipParamsComposition {
            return PipParamsComposition(listOf(
                PipParam(PipParamType.CAMERA, ::shapeForCamera),
                PipParam(PipParamType.EXTRA, ::shapeForExtra)
            ))
        }

        override fun getExcludedActions() = actionSet - alignment - excludeActions

        private fun shapeForCamera(drawSize: Size, videoSize: Size) =
            buildRectShape(drawSize, videoSize, true, alignRight)


        private fun shapeForExtra(drawSize: Size, videoSize: Size) =
            buildRectShape(drawSize, videoSize, alignment == Actions.AlignRight, !alignRight)


        /**
         * Each half is a cell of halfWidth by targetHeight, the cell's width and height scaled by
         * 1/2. The video is scaled to the cell's height or width, centred in its half and clipped
         * to a cell-sized window.
         */
        private fun buildRectShape(drawSize: Size, videoSize: Size, useRightAlign: Boolean, isRightHalf: Boolean): PipSourceDrawData {
            val maxHeight = drawSize.height.toFloat()
            val halfWidth = drawSize.width / 2f
            // The horizontal start is isRightHalf.toInt() half-widths.
            val layoutOffsetX = isRightHalf.toInt() * halfWidth
            val targetHeight = halfWidth / drawSize.width * drawSize.height
            // Example: draw 1080x1920 with a 1920x1080 video and useRightAlign true takes the
            // first branch: ratio 960/1080, giving about 1707x960.
            val isVideoWideOrNoTwist = videoSize.width >= videoSize.height && useRightAlign || videoSize.width < videoSize.height && !useRightAlign
            val (width, height) = if (isVideoWideOrNoTwist) {
                val ratio = targetHeight / videoSize.height
                ratio * videoSize.width to targetHeight
            } else {
                val ratio = halfWidth / videoSize.width
                halfWidth to ratio * videoSize.height
            }
            val rect = RectF(0f, 0f, width, height).apply {
                // Centres the video in its half horizontally and in the full height vertically. In
                // the example x starts about 583 left of the half's edge and y at 480.
                offset(
                    layoutOffsetX + (halfWidth - width) / 2f,
                    (maxHeight - height) / 2f
                )
            }
            return PipSourceDrawData(Rect().also { rect.roundOut(it) },
                PathShape(Path().apply {
                    // The window is halfWidth by targetHeight, shifted by half the overflow on
                    // each axis. In the example it covers about 583 to 1123 on x and 0 to 960 on
                    // y.
                    addRect(
                        (width - halfWidth).coerceAtLeast(0f) / 2f,
                        (height - targetHeight).coerceAtLeast(0f) / 2f,
                        halfWidth + (width - halfWidth).coerceAtLeast(0f) / 2f,
                        targetHeight + (height - targetHeight).coerceAtLeast(0f) / 2f,
                        Path.Direction.CW
                    )
                }, width, height)
            )
        }
    }

    /**
     * Splits the draw area into top and bottom halves, with the camera in one and the extra source
     * in the other, swapped by ToggleAction.
     */
    class BottomRectPreset(
        isCameraAlignTop: Boolean = true,
        private val excludeActions: List<Actions> = emptyList(),
    ) : ShapePreset(Drawables.BOTTOM_RECT, Strings.BOTTOM_RECT) {
        private var alignBottom = !isCameraAlignTop
        private var alignment: OverlayAction = Actions.AlignRight
        private val actionSet = setOf<Actions>(Actions.ToggleAction, Actions.AlignBottom, Actions.AlignRight)

        override fun applyAction(action: OverlayAction): CameraLayout {
            if (action == Actions.ToggleAction) {
                alignBottom = !alignBottom
            } else alignment = action
            return this
        }

        override fun createLayout(): PipParamsComposition {
            return PipParamsComposition(listOf(
                PipParam(PipParamType.CAMERA, ::shapeForCamera),
                PipParam(PipParamType.EXTRA, ::shapeForExtra)
            ))
        }

        override fun getExcludedActions() = actionSet - alignment - excludeActions

        /**
         * The camera always passes true for useRightHalf; the extra source passes true only when
         * the alignment is AlignRight.
         */
        private fun shapeForCamera(drawSize: Size, videoSize: Size) =
            buildRectShape(drawSize, videoSize, true, alignBottom)

        private fun shapeForExtra(drawSize: Size, videoSize: Size) =
            buildRectShape(drawSize, videoSize, alignment == Actions.AlignRight, !alignBottom)

        /**
         * Each half is full width by half height. twist picks whether the video is scaled to the
         * half height or to the full width, and the result is centred in the chosen half and
         * clipped to it.
         */
        private fun buildRectShape(drawSize: Size, videoSize: Size, useRightHalf: Boolean, isBottomAligned: Boolean): PipSourceDrawData {
            val halfHeight = drawSize.height / 2f
            val totalWidth = drawSize.width.toFloat()
            val isVideoWide = videoSize.width >= videoSize.height
            val isVideoVertical = videoSize.width < videoSize.height
            // Example: draw 1080x1920 with a 1920x1080 video and useRightHalf true gives twist
            // true and a size of about 1707x960.
            val twist = isVideoWide && useRightHalf || isVideoVertical && !useRightHalf

            val (width, height) = if (twist) {
                val ratio = halfHeight / videoSize.height
                (ratio * videoSize.width) to halfHeight
            } else {
                val ratio = totalWidth / videoSize.width
                totalWidth to (ratio * videoSize.height)
            }

            val rect = RectF(0f, 0f, width, height).apply {
                offset(
                    (totalWidth - width) / 2f,
                    isBottomAligned.toInt() * halfHeight + (halfHeight - height) / 2f
                )
            }

            val shape = Path().apply {
                // Half the overflow on each axis. In the example dx ≈ 313, so the 1080x960 window
                // covers the part of the video that lies on screen.
                val dx = (width - totalWidth).coerceAtLeast(0f) / 2f
                val dy = (height - halfHeight).coerceAtLeast(0f) / 2f
                addRect(dx, dy, totalWidth + dx, halfHeight + dy, Path.Direction.CW)
            }

            return PipSourceDrawData(Rect().also { rect.roundOut(it) }, PathShape(shape, width, height))
        }
    }
}
