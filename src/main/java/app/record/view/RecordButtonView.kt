/*
 * Shows a record button as two centred image layers in a frame: an icon chosen by the iconAttr
 * style attribute underneath, and an animated vector layer on top. Each public play method puts a
 * different animation resource into the top layer. It then hands that layer to startIconAnimation,
 * which connects the caller's start and end callbacks to the drawable's animation events before
 * starting it.
 */
package app.record.view

import android.content.Context
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class RecordButtonView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0,
) : FrameLayout(context, attributeSet, defStyleAttrs) {

    /**
     * Fallback icon, kept when the view's attributes do not set iconAttr.
     */
    private var iconResId: Int = R.drawable.ic_record_button_default
    private val animatedIcon: AppCompatImageView
    private val staticIcon: AppCompatImageView

    init {
        isFocusable = true
        isClickable = true

        val typedArray = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.RecordButtonView
        )

        // A missing iconSize attribute gives 0, so the requested width and height are then both 0
        // pixels.
        val iconSize = typedArray.getDimensionPixelSize(
            R.styleable.RecordButtonView_iconSize,
            0
        )

        layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
        iconResId = typedArray.getResourceId(R.styleable.RecordButtonView_iconAttr, iconResId)
        // All attribute values are read out above, because the TypedArray must not be used after
        // it is recycled.
        typedArray.recycle()

        // Holds the idle animation at first; it is not started until one of the play methods runs.
        animatedIcon = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.vec_record_button_idle)
        }

        staticIcon = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(iconResId)
        }

        // FrameLayout draws children in the order they are added, so the animated layer is drawn
        // over the static icon.
        addView(staticIcon)
        addView(animatedIcon)
    }

    /**
     * No callbacks are passed here, so nothing is notified when the reset animation ends.
     */
    fun resetIcon() {
        animatedIcon.setImageResource(R.drawable.vec_record_button_reset)
        startIconAnimation(animatedIcon)
    }

    fun playStartAnimation(onEndCallback: () -> Unit) {
        animatedIcon.setImageResource(R.drawable.vec_record_button_icon_play_start)
        startIconAnimation(animatedIcon, onEnd = onEndCallback)
    }

    /**
     * The end callback defaults to a no-op, so callers may start the stop animation without
     * waiting on it.
     */
    fun playStopAnimation(onEndCallback: () -> Unit = {}) {
        animatedIcon.setImageResource(R.drawable.vec_record_button_icon_play_stop)
        startIconAnimation(animatedIcon, onEnd = onEndCallback)
    }

    /**
     * The callback can run twice: with false when the animation starts and with true when it ends,
     * each only if the drawable reports that event.
     */
    fun playAnimationWithResult(onEndCallback: (saveResult: Boolean) -> Unit) {
        animatedIcon.setImageResource(R.drawable.vec_record_button_icon_play_result)

        startIconAnimation(
            animatedIcon,
            onStart = { onEndCallback(false) },
            onEnd = { onEndCallback(true) },
        )
    }

    fun playPauseAnimation(onEndCallback: () -> Unit) {
        animatedIcon.setImageResource(R.drawable.vec_record_button_icon_pause)
        startIconAnimation(animatedIcon, onEnd = onEndCallback)
    }

    fun onDetach() {}

    private fun startIconAnimation(
        view: AppCompatImageView,
        onStart: () -> Unit = {},
        onEnd: () -> Unit = {},
    ) {

        // The view may hold either the AndroidX compat drawable or the platform
        // AnimatedVectorDrawable, so both are handled; any other drawable type is neither started
        // nor reported to the callbacks.
        when (val drawable = view.drawable) {
            is AnimatedVectorDrawableCompat -> {
                // Drops callbacks left by an earlier call on this drawable, so only the current
                // onStart and onEnd fire.
                drawable.clearAnimationCallbacks()
                drawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(animation: Drawable?) {
                        super.onAnimationEnd(animation)
                        onEnd()
                        // Removing the callback after the first end event makes onEnd run once per
                        // start.
                        drawable.clearAnimationCallbacks()
                    }

                    override fun onAnimationStart(animation: Drawable?) {
                        super.onAnimationStart(animation)
                        onStart()
                    }
                })

                // Started only after the callback is registered, so the start event reaches
                // onStart.
                drawable.start()
            }

            is AnimatedVectorDrawable -> {
                // Animatable2 callbacks exist only from API 23; below that the drawable is started
                // with no callbacks, so onStart and onEnd are not called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawable.clearAnimationCallbacks()
                    drawable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                        override fun onAnimationEnd(animation: Drawable?) {
                            super.onAnimationEnd(drawable)
                            onEnd()
                            drawable.clearAnimationCallbacks()
                        }

                        override fun onAnimationStart(animation: Drawable?) {
                            super.onAnimationStart(drawable)
                            onStart()
                        }
                    })
                }
                drawable.start()
            }
        }
    }

    val viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()
}
