/*
 * Shows an effect's preview, title and download icon, and turns touches anywhere on the view into
 * selection, release and download calls to the callback. Styled attributes are applied once in the
 * constructor. setEffect must run before the first touch, because the touch handler and the
 * animation listener both read the lateinit effect. Pressing a local effect enlarges the preview;
 * a scale-up that ends without being cancelled reports the selection and shows the border, while
 * release or cancel shrinks it back and reports the release. Releasing a network effect requests a
 * download instead.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import callback.EffectCallback
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.isNetworkEffect
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import app.extensions.layoutInflater
import resources.R

class ActionableEffectView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    @AttrRes defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    private lateinit var effect: Effect
    /**
     * Scale while pressed, 1.2 by default; the release scale defaults to 1, the preview's normal
     * size.
     */
    private val scaleUpFactor: Float
    private val scaleDownFactor: Float
    var callback: EffectCallback? = null
    private var animator: ViewPropertyAnimator? = null

    init {
        context.layoutInflater.inflate(R.layout.item_actionable_effect, this)
        val attributes = context.obtainStyledAttributes(attr, R.styleable.ActionableEffectView)
        scaleUpFactor = attributes.getFloat(R.styleable.ActionableEffectView_scale_up_factor, 1.2f)
        scaleDownFactor = attributes.getFloat(R.styleable.ActionableEffectView_scale_down_factor, 1f)
        attributes.getDimension(R.styleable.ActionableEffectView_border_radius, 0f).let {
            findViewById<BorderedImageView>(R.id.actionable_effect_preview).setCornerRadius(it)
        }
        attributes.getBoolean(R.styleable.ActionableEffectView_show_title, true).apply {
            findViewById<TextView>(R.id.actionable_effect_title).let {
                it.isVisible = this
            }
        }
        attributes.getResourceId(R.styleable.ActionableEffectView_preview_border_drawable, 0).let {
            findViewById<BorderedImageView>(R.id.actionable_effect_preview).setBorderDrawable(it)
        }
        attributes.getResourceId(R.styleable.ActionableEffectView_download_icon_drawable, R.drawable.ic_download_2).run {
            findViewById<ImageView>(R.id.actionable_effect_icon_download).setImageResource(this)
        }
        attributes.recycle()

        // Lets the enlarged preview draw beyond its own bounds instead of being cut off.
        clipChildren = false

        setOnTouchListener { _, event ->
            handleTouch(event)
        }
    }

    /**
     * needCancel is reset when a scale-up starts and set when one is cancelled, so onAnimationEnd,
     * which also runs after a cancel, selects only after a scale-up that ran to completion.
     */
    private val animatorListener = object : Animator.AnimatorListener {
        private var needCancel = false

        override fun onAnimationStart(animation: Animator) {
            needCancel = false
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!needCancel) {
                callback?.onEffectSelected(effect)
                findViewById<BorderedImageView>(R.id.actionable_effect_preview).drawBorder = true
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            animator = null
            needCancel = true
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    fun setEffect(newEffect: Effect) {
        this.effect = newEffect
        findViewById<TextView>(R.id.actionable_effect_title).text = this.effect.title
    }

    /**
     * Returning false while downloading leaves ACTION_DOWN unclaimed, so the rest of that gesture
     * is not delivered here; handled actions return true to keep the gesture, and moves return
     * false.
     */
    private fun handleTouch(event: MotionEvent): Boolean {
        if (effect.isDownloading) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!effect.isNetworkEffect) {
                    animateScaleUp()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Network effects are not enlarged on press, so their release only asks for a
                // download.
                if (effect.isNetworkEffect) {
                    callback?.onDownloadRequested(effect)
                } else {
                    animateScaleDown()
                    callback?.onEffectReleased(effect)
                }
            }
            // Cancel takes the shrink-and-release path for every effect, network ones included.
            MotionEvent.ACTION_CANCEL -> {
                animateScaleDown()
                callback?.onEffectReleased(effect)
            }
            else -> return false
        }
        return true
    }

    private fun animateScaleUp() {
        findViewById<BorderedImageView>(R.id.actionable_effect_preview)
            .animate()
            .apply {
                scaleX(scaleUpFactor)
                scaleY(scaleUpFactor)
                duration = 200
                setListener(animatorListener)
                start()
            }
            .apply { animator = this }
    }

    /**
     * Removing the listener keeps this shrink from reporting a selection; the end action hides the
     * preview border again.
     */
    private fun animateScaleDown() {
        findViewById<BorderedImageView>(R.id.actionable_effect_preview)
            .animate()
            .apply {
                clearAnimation()
                scaleX(scaleDownFactor)
                scaleY(scaleDownFactor)
                duration = 200
                setListener(null)
            }
            .withEndAction {
                findViewById<BorderedImageView>(R.id.actionable_effect_preview).drawBorder = false
            }
            .start()
    }

    companion object
}
