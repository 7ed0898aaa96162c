/*
 * Builds a panel of editor tool buttons from an inflated layout, and lets callers show or hide
 * each tool and switch its icon between a normal and an applied look. At construction the view
 * inflates its children into itself and reads one icon pair per tool from its styled attributes.
 * It then places a guideline and constrains the button container to it, according to the
 * description position taken from the titled image style. Every public setter finds its button
 * through findCachedViewById, which fills a per-view cache on first use, so the setters only work
 * once the children exist.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import app.android.toInt
import app.extensions.getDimenFromStyleAttr
import app.extensions.getIntFromStyleAttr
import app.extensions.layoutInflater
import app.resources.DimenIds
import app.resources.Dimens
import app.resources.DrawableRes
import app.resources.EditorIds
import app.resources.LayoutIds
import app.resources.Styleable
import com.fenriro.sdk.core.ui.widget.TitledImageView

class EditorActionsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each icon array holds two drawable ids, the normal icon at index 0 and the applied icon at
     * index 1, read from the matching attribute pair in init. The setters index it with
     * state.toInt(), so that value must be 0 or 1.
     */
    private val colorEffectsIcons: IntArray
    private val visualEffectsIcons: IntArray
    private val timeEffectsIcons: IntArray
    private val musicIcons: IntArray
    private val textIcons: IntArray
    private val stickerIcons: IntArray
    private val interactionIcons: IntArray
    private val maskIcons: IntArray
    private val blurEffectsIcons: IntArray

    /**
     * Child views keyed by id. Only findCachedViewById fills it and nothing clears it, so found
     * children stay referenced for the lifetime of this layout.
     */
    private val viewCache = mutableMapOf<Int, View>()

    init {
        // Inflation must come first, because the guideline and container lookups below, and every
        // setter, depend on these children existing.
        context.layoutInflater.inflate(LayoutIds.viewEditorActions, this)

        // No default style attribute or resource is passed, so values come from the XML tag or the
        // theme, and anything unset falls back to the empty icon through getResourceIdAttr.
        val a = context.obtainStyledAttributes(attrs, Styleable.EditorActionsView)

        colorEffectsIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_colorEffectsIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_colorEffectsAppliedIcon)
        )

        visualEffectsIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_visualEffectsIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_visualEffectsAppliedIcon)
        )

        timeEffectsIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_timeEffectsIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_timeEffectsAppliedIcon)
        )

        musicIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_musicIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_musicAppliedIcon)
        )

        textIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_textIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_textAppliedIcon)
        )

        stickerIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_stickerIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_stickerAppliedIcon)
        )

        interactionIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_interactionIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_interactionAppliedIcon)
        )

        maskIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_maskIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_maskAppliedIcon)
        )

        blurEffectsIcons = intArrayOf(
            a.getResourceIdAttr(Styleable.EditorActionsView_blurEffectsIcon),
            a.getResourceIdAttr(Styleable.EditorActionsView_blurEffectsAppliedIcon)
        )

        // Guideline starts at the margin plus half of the styled size
        val padding = context.getDimenFromStyleAttr(
            DimenIds.titledImageViewStyle,
            DimenIds.titledImageViewSize,
            context.resources.getDimensionPixelSize(Dimens.titledImageViewDefaultSize)
        )

        // With a 16 px margin and a 48 px styled size, the guideline below lands 16 + 48 / 2 = 40
        // px from the start. Integer division drops an odd pixel, so a 47 px size gives 16 + 23 =
        // 39 px.
        val iconMargin =
            context.resources.getDimensionPixelSize(Dimens.editorActionsIconMargin)

        (findCachedViewById<Guideline>(EditorIds.editorActionsGuideline))
            .setGuidelineBegin(iconMargin + padding / 2)


        // The position comes from the titled image style, not from this view's own attributes.
        // When the style gives none it defaults to NONE, which takes the start-aligned branch of
        // applyAlignment.
        val descriptionPosition =
            TitledImageView.DescriptionPosition.fromValue(
                context.getIntFromStyleAttr(
                    DimenIds.titledImageViewStyle,
                    DimenIds.titledImageViewDescriptionPosition,
                    TitledImageView.DescriptionPosition.NONE.value
                )
            )

        applyAlignment(descriptionPosition)
        // Recycling happens only after all attribute reads. The TypedArray must not be touched
        // after this call.
        a.recycle()
    }

    /**
     * Repositions the button container relative to the guideline by cloning the current
     * constraints, adding connections and writing them back with applyTo.
     */
    private fun applyAlignment(alignment: TitledImageView.DescriptionPosition) {
        when (alignment) {
            TitledImageView.DescriptionPosition.BOTTOM -> {
                (findCachedViewById<LinearLayout>(EditorIds.editorActionsContainer)).also {
                    // For BOTTOM, both the container's start and end are tied to the same
                    // guideline, so ConstraintLayout centres the container on that line. The
                    // buttons are then centred inside it.
                    it.gravity = Gravity.CENTER
                    val constraintSet = ConstraintSet()
                    // Cloning first means only the connections added below change; every other
                    // constraint from the layout is carried over when the set is applied.
                    constraintSet.clone(this)

                    constraintSet.connect(
                        it.id,
                        ConstraintSet.END,
                        findCachedViewById<Guideline>(EditorIds.editorActionsGuideline).id,
                        ConstraintSet.END
                    )
                    constraintSet.connect(
                        it.id,
                        ConstraintSet.START,
                        findCachedViewById<Guideline>(EditorIds.editorActionsGuideline).id,
                        ConstraintSet.START
                    )

                    constraintSet.applyTo(this)
                }
            }

            else -> {
                (findCachedViewById<LinearLayout>(EditorIds.editorActionsContainer)).also {
                    // Any other position, including NONE, ties only the start edge to the
                    // guideline. The container therefore begins at the line and its buttons pack
                    // toward the start.
                    it.gravity = Gravity.START
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(this)

                    constraintSet.connect(
                        it.id,
                        ConstraintSet.START,
                        findCachedViewById<Guideline>(EditorIds.editorActionsGuideline).id,
                        ConstraintSet.START
                    )

                    constraintSet.applyTo(this)
                }
            }
        }
    }

    /**
     * Gives each icon slot either the styled resource id or DrawableRes.emptyIcon when the
     * attribute is absent.
     */
    private fun TypedArray.getResourceIdAttr(attr: Int) =
        getResourceId(attr, DrawableRes.emptyIcon)

    /**
     * Each set…Applied method swaps the button image to the pair entry chosen by state and mirrors
     * state into the activated flag, which drawable state lists can react to. It leaves visibility
     * untouched.
     */
    fun setBlurEffectsApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorBlurEffectsBtn)).also {
            it.setImageResource(blurEffectsIcons[state.toInt()])
            it.isActivated = state
        }
    }

    /**
     * The colour-effects icon pair drives the button with id editorLutsEffectsBtn.
     */
    fun setColorEffectsApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorLutsEffectsBtn)).also {
            it.setImageResource(colorEffectsIcons[state.toInt()])
            it.isActivated = state
        }
    }

    fun setInteractionEffectApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorInteractionsBtn)).also {
            it.setImageResource(interactionIcons[state.toInt()])
            it.isActivated = state
        }
    }

    fun setMaskEffectsApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorMaskEffectsBtn)).also {
            it.setImageResource(maskIcons[state.toInt()])
            it.isActivated = state
        }
    }

    fun setMusicApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorMusicBtn)).also {
            it.setImageResource(musicIcons[state.toInt()])
            it.isActivated = state
        }
    }

    fun setStickerApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorStickersBtn)).also {
            it.setImageResource(stickerIcons[state.toInt()])
            it.isActivated = state
        }
    }

    /**
     * Each setSupports method only toggles visibility through isVisible, which uses GONE when
     * false, so a hidden tool frees its space in the container. The applied icon and activated
     * flag stay as they were.
     */
    fun setSupportsBlurEffects(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorBlurEffectsBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsColorEffects(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorLutsEffectsBtn)).also {
            it.isVisible = state
        }
    }

    /**
     * Unlike the other tools, this one is a TextView and has no applied-state setter.
     */
    fun setSupportsConfigView(state: Boolean) {
        (findCachedViewById<TextView>(EditorIds.editorViewConfigBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsInteractions(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorInteractionsBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsMaskEffects(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorMaskEffectsBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsMusicMixer(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorMusicBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsStickers(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorStickersBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsTextOnVideo(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorTextBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsTimeEffects(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorTimeEffectsBtn)).also {
            it.isVisible = state
        }
    }

    fun setSupportsVisualEffects(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorVisualEffectsBtn)).also {
            it.isVisible = state
        }
    }

    fun setTextApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorTextBtn)).also {
            it.setImageResource(textIcons[state.toInt()])
            it.isActivated = state
        }
    }

    fun setTimeEffectsApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorTimeEffectsBtn)).also {
            it.setImageResource(timeEffectsIcons[state.toInt()])
            it.isActivated = state
        }
    }

    fun setVisualEffectsApplied(state: Boolean) {
        (findCachedViewById<TitledImageView>(EditorIds.editorVisualEffectsBtn)).also {
            it.setImageResource(visualEffectsIcons[state.toInt()])
            it.isActivated = state
        }
    }

    // Looks a child view up once and caches it by id
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedViewById(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            // A missing child is not cached, so an id absent from the layout is searched again on
            // every call.
            if (view != null) {
                viewCache[id] = view
            }
        }
        // The cast is unchecked because of erasure, so the type argument the caller passes must
        // match the real class of the child.
        return view as T
    }
}
