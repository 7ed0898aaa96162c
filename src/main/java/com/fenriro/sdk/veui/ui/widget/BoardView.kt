/*
 * Overlays editable effect views (text, stickers, interaction images and blur frames) on a video
 * preview and converts positions between video coordinates and on-screen pixels. setEffects
 * reconciles the child views with a set of FenneNor effects, tags each view with its effect under
 * R.id.fenneNorTag and stacks them by creation time. setPosition then shows only the effects whose
 * timeline range covers the playhead. Per-view gesture listeners move, scale and rotate views,
 * report each change through ActionCallback in video coordinates, and remove a view that is
 * dropped on the delete button. onActionCallback must be set before any view is built or
 * positioned, because those steps read its videoSize.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import app.blur2.TransformFrameView

import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.effects.FenneNor.BlurEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor.InteractionEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor.StickerEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor.TextEffect

import effects.music.isSameEffect

import app.extensions.animateAlpha
import app.extensions.getResourceIdFromAttr
import app.extensions.playTogether

import gesture.GestureDetector2

import gl.GlViewport

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import app.media2.ImageLoader

import app.android.toInt

class BoardView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    /**
     * Receives every gesture, tap and removal event. Reading videoSize through
     * requireActionCallback throws if this is still null when views are sized or placed.
     */
    var onActionCallback: ActionCallback? = null

    //region static
    companion object {
        /**
         * Shared duration in milliseconds for the background color fade and the delete button
         * fade.
         */
        private const val ANIMATION_DURATION = 250L
    }

    //endregion

    //region variables
    private var imageLoader: ImageLoader? = null
    /**
     * Holds the running delete button fade so that a new show or hide request can cancel it before
     * starting its own.
     */
    private var deleteAnimatorSet: AnimatorSet? = null
    /**
     * Reused by onLayout to avoid allocating a new Rect on every layout pass.
     */
    private val clipRect: Rect = Rect()

    /**
     * Copy of the last set given to setEffects. syncEffectViews walks it again whenever the
     * viewport changes.
     */
    private var effects = emptySet<FenneNor>()

    /**
     * The view that is currently being scaled or dragged, set in onScaleBegin and cleared in
     * onScaleEnd. While it is non-null, handleGestureTouch ignores touches on any other view.
     */
    private var draggedView: View? = null
    /**
     * Index 0 holds the inactive color and index 1 the active color, both read from styled
     * attributes in init.
     */
    private var backgroundColors: IntArray = intArrayOf()
    /**
     * Same layout as backgroundColors: index 0 tints the delete icon normally and index 1 tints it
     * while a dragged view hovers over it.
     */
    private val deleteTintColors: IntArray
    /**
     * When false, animateDeleteButton does nothing and onDrag never reports overDelete, so no view
     * can be deleted by dropping it.
     */
    private val deleteEnabled: Boolean

    /**
     * Created on first use, after init has filled backgroundColors. Each update writes the
     * interpolated ARGB value straight into the board background.
     */
    private val backgroundColorAnimator by lazy(LazyThreadSafetyMode.NONE) {
        ValueAnimator().apply {
            setIntValues(backgroundColors[0], backgroundColors[1])
            setEvaluator(ArgbEvaluator())
            addUpdateListener {
                setBackgroundColor(it.animatedValue as Int)
            }
            duration = ANIMATION_DURATION
        }
    }

    /**
     * Delete icon bounds in screen coordinates, grown on every side by
     * board_delete_extra_touch_size to give a larger drop target. It is lazy, so the location is
     * measured once, on the first drag, and then reused.
     */
    private val deleteButtonRect: Rect by lazy(LazyThreadSafetyMode.NONE) {
        val locationOnScreen = IntArray(2)
        val extraTouchSize = context.resources.getDimensionPixelSize(R.dimen.board_delete_extra_touch_size)
        val deleteView = findViewById<ImageView>(R.id.editorBoardDeleteImage)
        deleteView.getLocationOnScreen(locationOnScreen)
        Rect(
            locationOnScreen[0] - extraTouchSize,
            locationOnScreen[1] - extraTouchSize,
            locationOnScreen[0] + deleteView.width + extraTouchSize,
            locationOnScreen[1] + deleteView.height + extraTouchSize
        )
    }

    /**
     * When false, handleGestureTouch returns false without feeding the detector, so effect views
     * stop responding to gestures.
     */
    var gesturesEnabled = true

    /**
     * Rectangle of the visible video area, given in board pixels. Setting it requests a layout so
     * that onLayout can update the clip, and a non-null value repositions or creates every view in
     * effects.
     */
    var screenViewport: GlViewport? = null
        set(value) {
            field = value
            requestLayout()
            if (value != null) syncEffectViews()
        }

    //end region

    init {
        // Fixed to LTR so that child x/y positions and gravity do not mirror under right-to-left
        // locales, which would break the coordinate conversion.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        // Inflating view_board adds the delete image as a child. Every later lookup of
        // R.id.editorBoardDeleteImage depends on that child being present.
        inflate(context, R.layout.view_board, this)

        // Any color that is not supplied falls back to Color.TRANSPARENT. The delete icon falls
        // back to ic_board_delete, and deleteEnabled falls back to true.
        val attributes = context.obtainStyledAttributes(attr, R.styleable.BoardView)
        backgroundColors = intArrayOf(
            attributes.getColor(R.styleable.BoardView_inactiveBackgroundColor, Color.TRANSPARENT),
            attributes.getColor(R.styleable.BoardView_activeBackgroundColor, Color.TRANSPARENT)
        )
        deleteTintColors = intArrayOf(
            attributes.getColor(R.styleable.BoardView_deleteInactiveTintColor, Color.TRANSPARENT),
            attributes.getColor(R.styleable.BoardView_deleteActiveTintColor, Color.TRANSPARENT)
        )
        val drawableId = attributes.getResourceId(R.styleable.BoardView_deleteIcon, R.drawable.ic_board_delete)
        findViewById<ImageView>(R.id.editorBoardDeleteImage).setImageResource(drawableId)
        deleteEnabled = attributes.getBoolean(R.styleable.BoardView_deleteEnabled, true)
        // The TypedArray must be recycled once all attributes have been read.
        attributes.recycle()
    }

    /**
     * Use this wherever videoSize is required. It fails fast with IllegalStateException instead of
     * silently skipping the work.
     */
    private val requireActionCallback: ActionCallback
        get() =
            onActionCallback ?: throw IllegalStateException("Callback must not be null")

    //region private methods
    private fun createStickerView(
        effect: StickerEffect,
        isSelected: Boolean = false
    ): ImageView {
        // Builds the sticker view hidden by default, so it stays GONE until setPosition finds the
        // playhead inside its range or the caller passes isSelected.
        return ImageView(context).apply {
            id = View.generateViewId()
            tagView(this, effect)
            layoutParams = createLayoutParams(effect)
            // Requests the image at the effect's size in video units (rounded), while the layout
            // params give the on-screen size. Nothing is loaded if setImageLoader has not been
            // called.
            imageLoader?.loadImageWithSize(
                view = this,
                uri = effect.uri,
                isCircle = false,
                with = effect.coordinatesParams.width.roundToInt(),
                height = effect.coordinatesParams.height.roundToInt()
            )
            applyCoordinates(this, effect.coordinatesParams)
            attachGestureListener(this)
            visibility = if (isSelected) VISIBLE else GONE
        }
    }

    /**
     * Text effects arrive pre-rendered as a bitmap, so the view only displays effect.bitmap rather
     * than drawing text itself.
     */
    private fun createTextView(effect: TextEffect, isSelected: Boolean = false): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            tagView(this, effect)
            layoutParams = createLayoutParams(effect)
            setImageBitmap(effect.bitmap)
            applyCoordinates(this, effect.coordinatesParams)
            attachGestureListener(this)
            visibility = if (isSelected) VISIBLE else GONE
        }
    }

    /**
     * Scales the effect's video-space size by the ratio of viewport pixels to video pixels.
     * Example: viewport width 540, video width 1080 and effect width 216 give 540 × 0.2 = 108 px.
     * Throws if screenViewport is null or the callback is missing.
     */
    private fun createLayoutParams(effect: FenneNor): ViewGroup.LayoutParams {
        val viewSize = requireNotNull(screenViewport)
        val videoSize = requireActionCallback.videoSize
        return LayoutParams(
            viewSize.width
                .times(effect.coordinatesParams.width / videoSize.width).roundToInt(),
            viewSize.height
                .times(effect.coordinatesParams.height / videoSize.height).roundToInt()
        )
    }

    /**
     * Unlike removeUnmatchedViews, this path also tells the callback, so it is used for removals
     * started inside the board (drop on delete, emptied text).
     */
    private fun removeEffectView(view: View) {
        removeView(view)
        getEffectForView(view)?.let {
            onActionCallback?.onEffectRemoved(it)
        }
    }

    /**
     * Returns null for views without the tag, such as the delete image, which lets callers tell
     * effect views from fixed children.
     */
    private fun getEffectForView(view: View): FenneNor? {
        @Suppress("RestrictedApi")
        return view.getTag(R.id.fenneNorTag) as? FenneNor
    }

    /**
     * Reports onTap(null) only when the touch lands on no visible child. A touch that lands on a
     * hidden (GONE) effect view also counts as empty space.
     */
    private fun handleTouchDown(motionEvent: MotionEvent) {
        val touchX = motionEvent.x.toInt()
        val touchY = motionEvent.y.toInt()

        val hitRect = Rect()
        val touchedView = children.firstOrNull { view ->
            view.getHitRect(hitRect)
            view.isVisible && hitRect.contains(touchX, touchY)
        }
        if (touchedView == null) {
            onActionCallback?.onTap(null)
        }
    }

    /**
     * Removes children whose tag is missing or not in matchedEffects, but never the delete image.
     * Removal here does not call onEffectRemoved, since the caller already supplied the new set.
     */
    private fun Sequence<View>.removeUnmatchedViews(matchedEffects: Set<FenneNor>) {
        // Copy first: removing a child while iterating the live children sequence skips the next child
        toList().forEach { view ->
            val item = getEffectForView(view)
            // Looked up inside the loop, so the delete image is compared by id for each child.
            val deleteView = findViewById<ImageView>(R.id.editorBoardDeleteImage)
            if (view.id != deleteView.id) {
                if (item == null || item !in matchedEffects) {
                    this@BoardView.removeView(view)
                }
            }
        }
    }

    /**
     * Maps video coordinates to board pixels. offsetWidth is the part of the video width that the
     * board does not cover. Example: video 1080, viewport 540 and board 600 give offset 1080 −
     * 1200 = −120; params.x 540 becomes ((540 + 60) / 1080) × 540 = 300. Does nothing while
     * screenViewport is null.
     */
    private fun applyCoordinates(
        view: View,
        params: FenneNorCoordinatesParams,
        applyScale: Boolean = true,
        applyRotation: Boolean = true
    ) {
        val screenSize = this.screenViewport ?: return
        val videoSize = requireActionCallback.videoSize
        val (videoWidth, videoHeight) = Pair(videoSize.width.toFloat(), videoSize.height.toFloat())
        val (screenWidth, screenHeight) = Pair(
            screenSize.width.toFloat(),
            screenSize.height.toFloat()
        )

        val offsetWidth = (videoWidth - videoWidth * this.width / screenWidth)
        val offsetHeight = (videoHeight - videoHeight * this.height / screenHeight)

        view.x = ((params.x - offsetWidth / 2) / videoWidth) * screenWidth
        view.y = ((params.y - offsetHeight / 2) / videoHeight) * screenHeight
        // Blur frames pass false for scale and rotation, so only their position is written here.
        if (applyScale) {
            view.scaleX = params.scale
            view.scaleY = params.scale
        }
        if (applyRotation) {
            view.rotation = params.rotation
        }
    }

    /**
     * Exact inverse of applyCoordinates. Continuing the example, x 300 maps back to −60 + 300 ×
     * 1080 / 540 = 540, and a 108 px width maps back to 216 video units. Scale and rotation pass
     * through unchanged.
     */
    private fun computeCoordinateParams(
        screenViewport: GlViewport,
        width: Int,
        height: Int,
        x: Float,
        y: Float,
        scale: Float,
        rotation: Float
    ): FenneNorCoordinatesParams {
        val videoSize = requireActionCallback.videoSize
        val (videoWidth, videoHeight) = Pair(videoSize.width.toFloat(), videoSize.height.toFloat())
        val (screenWidth, screenHeight) = Pair(
            screenViewport.width.toFloat(),
            screenViewport.height.toFloat()
        )

        val offsetWidth = (videoWidth - this.width * videoWidth / screenWidth)
        val offsetHeight = (videoHeight - this.height * videoHeight / screenHeight)

        return FenneNorCoordinatesParams(
            offsetWidth / 2 + x * videoWidth / screenWidth,
            offsetHeight / 2 + y * videoHeight / screenHeight,
            width * videoWidth / screenWidth,
            height * videoHeight / screenHeight,
            scale,
            rotation
        )
    }

    private fun tagView(view: View, value: FenneNor) {
        view.setTag(R.id.fenneNorTag, value)
    }

    /**
     * Called when the viewport changes. Existing views are resized and repositioned for the new
     * pixel scale, and effects that have no view yet get one.
     */
    private fun syncEffectViews() {
        effects.forEach { effect ->
            val view = children.firstOrNull { getEffectForView(it) == effect }
            when {
                view != null -> {
                    when (view) {
                        is ImageView -> {
                            // For an ImageView both size and full transform are reapplied. For a
                            // TransformFrameView only the content size and position are set.
                            view.layoutParams = createLayoutParams(effect)
                            applyCoordinates(view, effect.coordinatesParams)
                        }
                        is TransformFrameView -> {
                            view.setContentLayoutParams(createLayoutParams(effect))
                            applyCoordinates(
                                view,
                                effect.coordinatesParams,
                                applyScale = false,
                                applyRotation = false
                            )
                        }
                    }
                }
                else -> {
                    // The when over FenneNor is exhaustive, so adding a new effect subtype
                    // requires a new branch here and in setEffects.
                    addView(
                        when (effect) {
                            is TextEffect -> createTextView(effect)
                            is StickerEffect -> createStickerView(effect)
                            is InteractionEffect -> createInteractionView(effect)
                            is BlurEffect -> createBlurView(effect)
                        }
                    )
                }
            }
        }
    }

    /**
     * Same construction as a text view: the bitmap is shown as is and the view starts hidden
     * unless isSelected is true.
     */
    private fun createInteractionView(
        effect: InteractionEffect,
        isSelected: Boolean = false
    ): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            tagView(this, effect)
            layoutParams = createLayoutParams(effect)
            setImageBitmap(effect.bitmap)
            applyCoordinates(this, effect.coordinatesParams)
            attachGestureListener(this)
            visibility = if (isSelected) VISIBLE else GONE
        }
    }

    private fun createBlurView(effect: BlurEffect): TransformFrameView {
        // Maps the effect's shape type one-to-one onto the frame's border type.
        val shape = when (effect.type) {
            is BlurEffect.ShapeType.CircleShape -> TransformFrameView.BorderType.Circle
            is BlurEffect.ShapeType.RectangleShape -> TransformFrameView.BorderType.Rectangle
        }
        // The frame is built with a context themed by the style that transformFrameViewTheme
        // resolves to in the current theme.
        val themedContext = ContextThemeWrapper(
            context,
            context.getResourceIdFromAttr(R.attr.transformFrameViewTheme)
        )
        // Gestures on the frame go through BlurActionListener rather than attachGestureListener.
        // Its selected state mirrors effect.selected, and it starts GONE until setPosition reveals
        // it.
        return TransformFrameView(themedContext, shape, createLayoutParams(effect)).apply {
            id = View.generateViewId()
            tagView(this, effect)
            applyCoordinates(
                this,
                effect.coordinatesParams,
                applyScale = false,
                applyRotation = false
            )
            visibility = GONE
            actionCallback = BlurActionListener(this)
            isSelected = effect.selected
        }
    }

    /**
     * Each view gets its own detector and listener, so scale bounds, drag state and delete hover
     * state are tracked per view.
     */
    private fun attachGestureListener(
        view: View,
        actionConfig: GestureDetector2.ActionConfig = GestureDetector2.ActionConfig()
    ) {
        val gestureDetector =
            GestureDetector2(ViewGestureListener(view), actionConfig)
        view.setOnTouchListener { touchedView, motionEvent ->
            handleGestureTouch(gestureDetector, touchedView, motionEvent)
        }
    }

    /**
     * When a frame for the effect already exists, only its selection and tag are refreshed. Any
     * other case, including a matching view that is not a frame, adds a new frame.
     */
    private fun setBlurEffect(effect: BlurEffect) {
        children
            .firstOrNull { getEffectForView(it) == effect }
            .let { view ->
                if (view is TransformFrameView) {
                    view.isSelected = effect.selected
                    tagView(view, effect)
                } else {
                    addView(createBlurView(effect))
                }
            }
    }

    /**
     * An existing ImageView means nothing changes; the return leaves the whole function. Otherwise
     * a new view is added.
     */
    private fun setInteractionEffect(effect: InteractionEffect) {
        children.firstOrNull { getEffectForView(it) == effect }
            .let { view ->
                when (view) {
                    is ImageView -> return
                    else -> addView(createInteractionView(effect))
                }
            }
    }

    /**
     * The found view is cast to ImageView, so a match of another type is treated as absent and a
     * new sticker view is added.
     */
    private fun setStickerEffect(effect: StickerEffect) {
        (children.firstOrNull { getEffectForView(it) == effect } as? ImageView)
            .let { view ->
                when (view) {
                    null -> addView(createStickerView(effect))
                    else -> {
                        // The view's previous effect is read before retagging, so isSameEffect can
                        // decide whether the image must be reloaded.
                        val viewEffect = getEffectForView(view) as StickerEffect

                        if (!viewEffect.isSameEffect(effect)) {
                            imageLoader?.loadImageWithSize(
                                view = view,
                                uri = effect.uri,
                                isCircle = false,
                                with = effect.coordinatesParams.width.roundToInt(),
                                height = effect.coordinatesParams.height.roundToInt()
                            )
                        }

                        // Retagged even when the image is kept, so later lookups and callbacks see
                        // the newest effect object.
                        tagView(view, effect)
                    }
                }
            }
    }

    /**
     * An effect with empty text is never shown: any existing view is removed, the callback is
     * notified, and no view is created.
     */
    private fun setTextEffect(effect: TextEffect) {
        val view = children
            .firstOrNull { getEffectForView(it) == effect } as? ImageView
        if (effect.appearanceParams.text.isEmpty()) {
            view?.let {
                removeEffectView(it)
            }

            return
        }
        when (view) {
            null -> addView(createTextView(effect))
            else -> {
                // Bitmap, tag, size and position are all refreshed, since a text edit can change
                // the rendered bitmap's dimensions.
                view.setImageBitmap(effect.bitmap)
                tagView(view, effect)
                view.layoutParams = createLayoutParams(effect)
                applyCoordinates(view, effect.coordinatesParams)
            }
        }
    }

    /**
     * Returning true consumes the event for the view under the finger. A touch on a second view is
     * refused while another view is being dragged, so two views cannot be manipulated at once.
     */
    private fun handleGestureTouch(
        gestureDetector: GestureDetector2,
        view: View,
        motionEvent: MotionEvent
    ): Boolean {
        if (!gesturesEnabled) {
            return false
        }
        draggedView.let {
            if (it == null || it == view) {
                gestureDetector.onTouchEvent(motionEvent)
                return true
            }
        }
        return false
    }
    //endregion

    private fun animateBackgroundColor(selected: Boolean) =
        with(backgroundColorAnimator) {
            // Starts from the color currently shown, so reversing partway through fades smoothly
            // from that color instead of jumping to the far end.
            val fromValue = animatedValue as Int
            val toValue = backgroundColors[if (selected) 1 else 0]
            // Cancelled before new values are set, so a running animation cannot keep writing
            // colors from the old range.
            cancel()
            setIntValues(fromValue, toValue)
            start()
        }

    /**
     * To show the icon, it is made visible at the start and then faded to alpha 1. To hide it, it
     * is faded to 0 and made INVISIBLE at the end, so it keeps its place in the layout.
     */
    private fun animateDeleteButton(visible: Boolean) {
        if (!deleteEnabled) return

        deleteAnimatorSet?.cancel()

        val deleteView = findViewById<ImageView>(R.id.editorBoardDeleteImage)
        deleteAnimatorSet = arrayOf(
            deleteView.animateAlpha(if (visible) 1f else 0f)).playTogether(
            duration = ANIMATION_DURATION,
            onAnimationStart = {
                if (visible) {
                    findViewById<ImageView>(R.id.editorBoardDeleteImage).isVisible = true
                }
            },
            onAnimationEnd = {
                if (!visible) {
                    findViewById<ImageView>(R.id.editorBoardDeleteImage).isInvisible = true
                }
            },
            startDelay = 0L
        )
    }

    //region private classes
    private inner class BlurActionListener(private val view: TransformFrameView) :
        TransformFrameView.ActionCallback {
        /**
         * The background switches to the active color while the frame is being manipulated.
         */
        override fun onActionStart() {
            animateBackgroundColor(true)
            getEffectForView(view)?.let {
                onActionCallback?.onActionStart(it)
            }
        }

        /**
         * Unlike the start event, the end is reported only while screenViewport is set, since the
         * conversion needs it. The content size of the frame is used rather than the view's own
         * size.
         */
        override fun onActionEnd() {
            animateBackgroundColor(false)
            val viewport = screenViewport ?: return
            getEffectForView(view)?.let { effect ->
                onActionCallback?.onActionEnd(
                    effect,
                    computeCoordinateParams(
                        screenViewport = viewport,
                        width = view.getContentWidth(),
                        height = view.getContentHeight(),
                        x = view.x,
                        y = view.y,
                        scale = view.scaleX,
                        rotation = view.rotation
                    )
                )
            }
        }

        /**
         * Forwards a tap on the frame with its tagged effect.
         */
        override fun onTap() {
            getEffectForView(view)?.let {
                onActionCallback?.onTap(it)
            }
        }

        /**
         * Sends the frame's current geometry in video coordinates on each transform step.
         */
        override fun onTransform() {
            val viewport = screenViewport ?: return
            getEffectForView(view)?.let { effect ->

                onActionCallback?.onTransform(
                    effect,
                    computeCoordinateParams(
                        screenViewport = viewport,
                        width = view.getContentWidth(),
                        height = view.getContentHeight(),
                        x = view.x,
                        y = view.y,
                        scale = view.scaleX,
                        rotation = view.rotation
                    )
                )
            }
        }
    }

    /**
     * Adapts detector callbacks for one text, sticker or interaction view. It keeps the last
     * chosen scale so that onDrag can restore it after shrinking the view over the delete button.
     */
    private inner class ViewGestureListener(private val view: View) :
        GestureDetector2.GestureListener {
        /**
         * Captured from the view at creation and then updated by onScale. onDrag writes it back
         * whenever the view is not over the delete button.
         */
        private var currentScale = view.scaleX
        private var overDelete: Boolean = false

        /**
         * Uses the view's own width and height, which are the unscaled layout size. Scale is
         * reported separately.
         */
        private fun computeParams(viewport: GlViewport) = computeCoordinateParams(
            screenViewport = viewport,
            width = view.width,
            height = view.height,
            x = view.x,
            y = view.y,
            scale = view.scaleX,
            rotation = view.rotation
        )

        /**
         * Both flags start false, so isIdle is true until a move or rotation end is reported.
         */
        private var moveEnded: Boolean = false
        private var rotateEnded: Boolean = false
        private val isIdle: Boolean
            get() = !moveEnded && !rotateEnded


        /**
         * Claims the board for this view, announces the action, and brings the view to the front.
         * It then brings the delete image to the front again so the icon stays above the dragged
         * view.
         */
        override fun onScaleBegin() {
            animateBackgroundColor(true)
            draggedView = view
            getEffectForView(view)?.let {
                onActionCallback?.onActionStart(it)
            }
            animateDeleteButton(isIdle)
            overDelete = false
            view.bringToFront()
            findViewById<View>(R.id.editorBoardDeleteImage).bringToFront()
        }

        /**
         * Releasing over the delete button removes the view and notifies onEffectRemoved instead
         * of onActionEnd.
         */
        override fun onScaleEnd() {
            animateBackgroundColor(false)
            draggedView = null
            animateDeleteButton(false)
            if (overDelete) {
                removeEffectView(view)
                return
            }
            val viewport = screenViewport ?: return
            getEffectForView(view)?.let { effect ->
                onActionCallback?.onActionEnd(effect, computeParams(viewport))
            }
        }

        override fun onTap() {
            val effect = getEffectForView(view)
            effect?.let {
                onActionCallback?.onTap(it)
            }
        }

        /**
         * Text is clamped to a wider low end. Example: a text view at scale 3 with factor 2 gives
         * 6, which is clamped to 4.
         */
        override fun onScale(factor: Float) {
            val range = getEffectForView(view)
                .let { effect ->
                    when (effect) {
                        is TextEffect -> {
                            // Scale between 1/20 and 4 times
                            0.05f to 4.0f
                        }
                        else -> {
                            // Scale between 1/5 and 10 times
                            0.2f to 10.0f
                        }
                    }
                }
            currentScale = max(
                range.first,
                min(view.scaleX * factor, range.second)
            )
            view.scaleX = currentScale
            view.scaleY = currentScale
        }

        /**
         * The angle is added to the current rotation, so successive callbacks accumulate.
         */
        override fun onRotate(angle: Float) {
            view.rotation += angle
        }

        /**
         * Mapping the delta through the view's matrix applies its scale and rotation to the motion
         * before it is added to the view's position.
         */
        override fun onDrag(horizontal: Float, vertical: Float, x: Float, y: Float) {
            val movedVector = floatArrayOf(horizontal, vertical)
            view.matrix.mapVectors(movedVector)
            view.x += movedVector[0]
            view.y += movedVector[1]

            //check whether the view is over the delete button
            overDelete = deleteEnabled && deleteButtonRect.contains(x.roundToInt(), y.roundToInt()) && isIdle
            //change scale if needed
            val scaleFactor = if (overDelete) 0.5f else currentScale
            view.scaleX = scaleFactor
            view.scaleY = scaleFactor
            //set delete color
            findViewById<ImageView>(R.id.editorBoardDeleteImage)
                .setColorFilter(
                    deleteTintColors[overDelete.toInt()],
                    PorterDuff.Mode.MULTIPLY
                )
            // Position updates are applied even without a viewport. Only the transform report
            // needs the viewport.
            val viewport = screenViewport ?: return
            getEffectForView(view)?.let { effect ->
                onActionCallback?.onTransform(effect, computeParams(viewport))
            }
        }

        /**
         * Each begin or end of a rotation or move recomputes isIdle and shows or hides the delete
         * button to match.
         */
        override fun onRotateBegin() {
            rotateEnded = false
            animateDeleteButton(isIdle)
        }

        override fun onRotateEnd() {
            rotateEnded = true
            animateDeleteButton(isIdle)
        }

        override fun onMoveBegin() {
            moveEnded = false
            animateDeleteButton(isIdle)
        }

        override fun onMoveEnd() {
            moveEnded = true
            animateDeleteButton(isIdle)
        }
    }

    /**
     * The clip covers the viewport, so effect views are not drawn outside the visible video area.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val viewport = screenViewport ?: return
        clipRect.set(
            viewport.x,
            viewport.y,
            viewport.x + viewport.width,
            viewport.y + viewport.height
        )
        clipBounds = clipRect
    }

    /**
     * Only ACTION_DOWN is inspected. The event then goes to the default handling unchanged.
     */
    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        if (motionEvent != null) {
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    handleTouchDown(motionEvent)
                }
            }
        }
        return super.onTouchEvent(motionEvent)
    }

    /**
     * Defers the update until the next layout if the board has not been laid out or a layout is
     * pending, because sizes come from the viewport and the board's own width. The deferred
     * listener removes itself after running once.
     */
    fun setEffects(objectEffects: Set<FenneNor>) {
        if (!isLaidOut || isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view?.removeOnLayoutChangeListener(this)
                    effects = objectEffects.toSet()
                    screenViewport?.let {
                        // Same steps as the immediate path below: prune stale views, add or update
                        // each effect, then restack by creation time.
                        children.removeUnmatchedViews(objectEffects)

                        objectEffects.forEach { fenneNor ->
                            when (fenneNor) {
                                is TextEffect -> setTextEffect(fenneNor)
                                is StickerEffect -> setStickerEffect(fenneNor)
                                is InteractionEffect -> setInteractionEffect(fenneNor)
                                is BlurEffect -> setBlurEffect(fenneNor)
                            }
                        }
                        var groupCounter = 0f

                        children.sortedBy {
                            getEffectForView(it)?.creationTimestampMs
                        }.forEach {
                            if (getEffectForView(it) != null) {
                                it.z = groupCounter
                                groupCounter++
                            }
                        }
                    }
                }
            })
            return
        }

        // The set is copied, so later changes to the caller's set do not affect syncEffectViews.
        effects = objectEffects.toSet()

        // With no viewport, only effects is stored. The screenViewport setter builds the views
        // later through syncEffectViews.
        screenViewport?.let {
            children.removeUnmatchedViews(objectEffects)
            objectEffects.forEach { fenneNor ->
                when (fenneNor) {
                    is TextEffect -> setTextEffect(fenneNor)
                    is StickerEffect -> setStickerEffect(fenneNor)
                    is InteractionEffect -> setInteractionEffect(fenneNor)
                    is BlurEffect -> setBlurEffect(fenneNor)
                }
            }
            // Views sort by creation timestamp, with untagged children first. Only tagged views
            // get z values 0, 1, 2…, so newer effects draw above older ones.
            var groupCounter = 0f
            children
                .sortedBy { getEffectForView(it)?.creationTimestampMs }
                .forEach {
                    if (getEffectForView(it) != null) {
                        it.z = groupCounter
                        groupCounter++
                    }
                }
        }
    }

    fun setImageLoader(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
    }

    /**
     * Shows each effect view only while position lies in its inclusive timeline range. Example:
     * start 1000 and duration 500 make it visible from 1000 through 1500.
     */
    fun setPosition(position: Long) {
        val deleteView = findViewById<ImageView>(R.id.editorBoardDeleteImage)
        children
            .filter { it.id != deleteView.id }
            .mapNotNull { view ->
                getEffectForView(view)?.let { effect ->
                    view to effect
                }
            }
            .forEach { (view, effect) ->
                val effectTimelineRange = LongRange(
                    start = effect.startOnTimelineMs,
                    endInclusive = effect.startOnTimelineMs + effect.effectDurationMs
                )
                view.isVisible = position in effectTimelineRange
            }
    }

    /**
     * Receives every effect event from the board and supplies the video frame size that all
     * coordinate conversions divide by.
     */
    interface ActionCallback {
        fun onActionStart(effect: FenneNor)
        fun onTap(effect: FenneNor?)
        fun onTransform(effect: FenneNor, params: FenneNorCoordinatesParams)
        fun onActionEnd(effect: FenneNor, params: FenneNorCoordinatesParams)
        fun onEffectRemoved(effect: FenneNor)
        /**
         * Must be non-zero in both dimensions, since layout params and coordinate conversion
         * divide by it.
         */
        val videoSize: Size
    }
//endregion
}
