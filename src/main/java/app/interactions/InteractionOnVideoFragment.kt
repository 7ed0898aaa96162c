/*
 * Hosts the full-screen editor for a single on-video interaction (quiz, question, poll or
 * interest) and, on Done, turns it into an effect in the shared EditorViewModel. onViewCreated
 * inflates the matching interaction view into the container and stores it as
 * interactionOnVideoCallback. It then wires up either the palette pager or the interest list. The
 * entrance animation runs on the first keyboard-height report that arrives after window insets
 * exist. Done validates the view, and animateEditorOut then swaps any edited effect for a new one
 * built from a bitmap of the view, while Cancel only animates out. Both paths end in
 * hideInteractionAndClose, which triggers back navigation that backPressCallback turns into a
 * back-stack pop, and isSubmitting blocks a second Done or Cancel until then.
 */
package app.interactions

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.R
import app.editor.PollType
import app.editor.ViewerRole
import app.effects.InteractionsProvider
import app.effects.InterestAdapter
import app.effects.KeyboardAwareFragment
import app.extensions.animateAlpha
import app.extensions.animateAlphaAll
import app.extensions.animateAlphaFromTo
import app.extensions.doOnApplyWindowInsets
import app.extensions.layoutInflater
import app.extensions.playTogether
import app.extensions.setMargins
import app.extensions.setThrottledClickListener as setOnThrottledClickListener
import app.extensions.showToastText
import app.extensions.toMediator
import app.extensions.translateYBy
import app.ui.util.inputMethodManager
import app.ui.util.plusIf
import app.ui.util.scaleAnimator
import app.ui.BaseFragment as SdkBaseFragment
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InterestData
import com.fenriro.sdk.veui.domain.effects.FenneNor.InteractionEffect
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.widget.InteractionOnVideoCallback
import com.fenriro.sdk.veui.ui.widget.InterestView
import com.fenriro.sdk.veui.ui.widget.PollView
import com.fenriro.sdk.veui.ui.widget.QuestionView
import com.fenriro.sdk.veui.ui.widget.QuizView
import editor.EditorViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class InteractionOnVideoFragment : KeyboardAwareFragment(), OnFlagChangedListener,
    OnQueryListener {
    /**
     * Set only in createInteractionView. isQuizOrQuestion, isInterestShown and dimAlpha read it
     * lazily, so none of them may be touched before onViewCreated has inflated the view.
     */
    private lateinit var interactionOnVideoCallback: InteractionOnVideoCallback
    /**
     * Holds the latest insets. getStatusBarHeight reads it and throws if no insets have been
     * delivered yet, which is why onSpaceChanged waits for them.
     */
    private lateinit var lastWindowInsets : WindowInsets
    /**
     * True until the first applyBottomInsets run starts the entrance animation. While it is true,
     * updateDoneButtonAlpha keeps Done invisible so the animation can fade it in.
     */
    private var isFirstShow = true
    /**
     * Set by a valid Done or by Cancel and cleared at the end of hideInteractionAndClose, so
     * further taps during the exit animation are ignored.
     */
    private var isSubmitting = false

    @Suppress("DEPRECATION")
    private val onSpaceChanged : (Int) -> Unit = { keyboardHeight : Int ->
        if(!::lastWindowInsets.isInitialized) {
            requireView().doOnApplyWindowInsets { insets ->
                lastWindowInsets = insets
                applyBottomInsets(keyboardHeight)
            }
        } else {
           applyBottomInsets(keyboardHeight)
        }
    }
    /**
     * Never emits anything; getViewFlow returns this same empty flow.
     */
    private val viewFlow : Flow<View> = emptyFlow()
    private val editorViewModel : EditorViewModel by activityViewModel()
    /**
     * Null when the fragment was created with a null id, when the view model finds no effect for
     * that id, or when the found effect is not an InteractionEffect. Null means a new interaction
     * is being created rather than an existing one edited.
     */
    private val effectLazy : InteractionEffect? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<ParcelUuid>(EXTRA_EFFECT_UUID)
            ?.let (editorViewModel::findEffect) as? InteractionEffect
    }
    private val isQuizOrQuestion : Boolean by lazy(LazyThreadSafetyMode.NONE) {
        interactionOnVideoCallback is QuizView || interactionOnVideoCallback is QuestionView
    }
    private val isInterestShown : Boolean by lazy(LazyThreadSafetyMode.NONE) {
        interactionOnVideoCallback is InterestView
    }
    private val interactionRepository : InteractionsProvider by inject()
    /**
     * Palette entries. createDefaultParams takes index 0 for quiz and question, so the list must
     * hold at least one entry for those types.
     */
    private val appearanceParamsList : List<InteractionOnVideoAppearanceParams> by lazy(
        LazyThreadSafetyMode.NONE) {
        interactionRepository.getInteractions()
    }
    /**
     * The column count comes from the screen width. Picking a color pushes that appearance
     * straight into the interaction view.
     */
    private val drawableAdapter : AppearanceColorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        val count = getColumnCount()
        AppearanceColorAdapter(appearanceParamsList, count)
            .apply {
            setOnColorSelectedListener { params ->
                interactionOnVideoCallback.setAppearanceParams(params)
            }
        }
    }
    private val interactionViewModel : InterestQueryViewModel by viewModel()
    /**
     * Tapping a suggested interest replaces the view's params with an Interest wrapping that item.
     */
    private val interestAdapter : InterestAdapter by lazy(LazyThreadSafetyMode.NONE) {
        InterestAdapter().apply {
            onItemClick = { interest ->
                interactionOnVideoCallback.params = InteractionParams.Interest(interest)
            }
        }
    }
    /**
     * Cancel and Done, which are animated together as the top toolbar.
     */
    private val iconTextViews by lazy(LazyThreadSafetyMode.NONE) {
        listOf(
            requireView().findViewById<TextView>(R.id.editorInteractionCancelBtn),
            requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn)
        )
    }
    /**
     * Target alpha of Done in the entrance animation. It is 0.5 when creating a new quiz, question
     * or interest (no existing effect), and 1 when editing an existing effect or for any poll. For
     * example, a fresh quiz gets 0.5 and an edited quiz gets 1.
     */
    private val dimAlpha : Float by lazy(LazyThreadSafetyMode.NONE) {
        when {
            effectLazy == null && interactionOnVideoCallback !is PollView ->
                0.5f
            else -> 1f
        }
    }

    companion object {
        private const val EXTRA_EFFECT_UUID = "EXTRA_EFFECT_UUID"

        /**
         * A null id is allowed; in that case the interaction type is taken from the editor's
         * button flow instead.
         */
        fun newInstance(effectId : ParcelUuid?) : InteractionOnVideoFragment {
            val fragment = InteractionOnVideoFragment()

            fragment.arguments = Bundle().also {
                it.putParcelable(EXTRA_EFFECT_UUID, effectId)
            }

            return fragment
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("VEFragmentsFlow", "InteractionOnVideoFragment - onStart")
        // Asks for the keyboard when the fragment starts. onStop hides it again using this view's
        // window token.
        context?.inputMethodManager()
                ?.toggleSoftInput(
                    InputMethodManager.SHOW_IMPLICIT,
                    0
                )
    }

    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "InteractionOnVideoFragment - onStop")
        context?.inputMethodManager()?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Records insets early so that getStatusBarHeight works once the keyboard height arrives.
        requireView().doOnApplyWindowInsets { insets ->
            lastWindowInsets = insets
        }
        Log.d("VEFragmentsFlow", "InteractionOnVideoFragment - onViewCreated")
        // setupViews must run first, because it assigns interactionOnVideoCallback, which the next
        // line uses.
        setupViews()
        interactionOnVideoCallback.unlockEditors()
    }

    private fun setupViews() {
        requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
            .addView(createInteractionView())

        // Called after the view is added, because the branch flags depend on the inflated view's
        // type.
        setupInteractionContent()
        requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn)
            .setOnThrottledClickListener {
                // The interaction view decides validity. An invalid result shows its message as a
                // toast offset by the Done button's height and shakes the container.
                interactionOnVideoCallback.validate(
                    doIfValid = {
                        if(!isSubmitting) {
                            isSubmitting = true
                            submitEditor()
                        }
                    },
                    doIfInvalid = { msg ->
                        context?.showToastText(
                            msg,
                            requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn).height
                        )
                        shakeEffect()
                    }
                )
            }

        requireView().findViewById<TextView>(R.id.editorInteractionCancelBtn)
            .setOnThrottledClickListener {
                // Cancel leaves any existing effect untouched; it only animates out and closes.
                if(!isSubmitting) {
                    isSubmitting = true
                    hideInteractionViews()
                }
            }
    }

    private fun setupInteractionContent() {
        interactionOnVideoCallback.apply {
            when {
                (isQuizOrQuestion) -> {
                    requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager)
                            .adapter = drawableAdapter

                    // Preselects the current appearance in the palette, so an edited quiz or
                    // question shows its chosen color.
                    val selected = interactionOnVideoCallback.params.appearanceParams

                    selected?.let { drawableAdapter.selectColor(it) }
                }
                isInterestShown -> {
                    (this as InterestView).setQueryListener(this@InteractionOnVideoFragment)
                    observeInterestData()

                    requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView).apply {
                        // Suggestions scroll horizontally under the interaction view.
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        setHasFixedSize(true)
                        adapter = interestAdapter
                    }
                }
            }
        }
    }

    private fun observeInterestData() {
        // Bound to viewLifecycleOwner, so results stop reaching handleInterestData once the view
        // is destroyed.
        interactionViewModel.queryResult
            .toMediator()
            .observeWith(viewLifecycleOwner, ::handleInterestData)
    }

    private fun hideInteractionViews() {
        // Shrinks and fades the container together with the toolbar and list, then hides it. Only
        // Cancel uses this path.
        arrayOf(
            requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                    .scaleAnimator(0f),
            requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                    .animateAlphaFromTo(1f, 0f),
            *createHideAnimators()
        ).playTogether(
            duration = 250L,
            onAnimationEnd = {
                    requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                            .visibility = View.GONE

                hideInteractionAndClose()
            }
        )
    }

    private fun showInteractionViews() {
        // Entrance animation, run once from applyBottomInsets. Icons shift by the status-bar
        // height and the pager or list by its negative, the opposite signs of those in
        // createHideAnimators. The pager and list animators are paired with their matching type
        // flag. Views are made visible at animation start so they do not appear before fading in.
        arrayOf(
            requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                    .scaleAnimator(1f),
            requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                    .animateAlphaFromTo(0f, 1f),
            requireView().findViewById<TextView>(R.id.editorInteractionCancelBtn)
                    .animateAlphaFromTo(0f, 1f),
            requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn)
                    .animateAlphaFromTo(0f, dimAlpha),
            *iconTextViews.map {
                it.translateYBy(getStatusBarHeight())
            }.toTypedArray()
        ).plusIf(
            isQuizOrQuestion,
            requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager).animateAlphaFromTo(0f, 1f),
            requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager)
                    .translateYBy(-1f * getStatusBarHeight())
        ).plusIf(
            isInterestShown,
            requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView).animateAlphaFromTo(0f, 1f),
            requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView)
                    .translateYBy(-1f * getStatusBarHeight())
        ).playTogether(
            duration = 250L,
            onAnimationStart = {
                requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                        .visibility = View.VISIBLE

                if (isQuizOrQuestion) {
                    requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager)
                            .visibility = View.VISIBLE
                }

                if (isInterestShown) {
                    requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView)
                            .visibility = View.VISIBLE
                }

                iconTextViews.forEach { it.visibility = View.VISIBLE }
            },
            interpolator = OvershootInterpolator()
        )
    }

    /**
     * Exit animation for Done. When it ends, it removes the effect being edited, if any, then adds
     * a new one at the container's position with a bitmap of the view and its current params. This
     * way editing replaces the effect rather than duplicating it.
     */
    private fun animateEditorOut() {
        arrayOf(
            requireView().findViewById<ImageView>(R.id.editorInteractionFadeView)
                    .animateAlpha(0f),
            requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer)
                    .translateYBy(getStatusBarHeight()),
            *createHideAnimators()
        ).playTogether(
            duration = 250L,
            onAnimationEnd = {
                effectLazy?.let {
                    editorViewModel.removeEffect(it, false)
                }

                editorViewModel.addTextEffect(
                    requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer).x,
                    requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer).y,
                    captureBitmap(),
                    interactionOnVideoCallback.params
                )

                hideInteractionAndClose()
            }
        )
    }

    /**
     * Builds the shared fade-and-shift animators for the toolbar and, by type, the palette pager
     * or interest list. Both exit paths use them.
     */
    private fun createHideAnimators() : Array<ValueAnimator> {
        return iconTextViews.animateAlphaAll(0f)
            .plus(iconTextViews.map {
                it.translateYBy(-1f * getStatusBarHeight())
            })
            .plusIf(
                isQuizOrQuestion,
                requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager)
                        .animateAlphaFromTo(1f, 0f),
                requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager)
                        .translateYBy(getStatusBarHeight())
            )
            .plusIf(
                isInterestShown,
                requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView)
                        .animateAlphaFromTo(1f, 0f),
                requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView)
                        .translateYBy(getStatusBarHeight())
            )
    }

    private fun createInteractionView() : View {
        // An existing effect's own type takes priority over the button the user pressed. If
        // neither gives a type, the when below throws.
        val type = effectLazy?.params?.type
            ?: editorViewModel.btnInteractionFLow
                .value
                ?.peekContent()

        return when (type) {
            PollType.QUIZ ->
                R.layout.vep_interaction_quiz
            PollType.QUESTION ->
                R.layout.vep_interaction_question
            PollType.POLL ->
                R.layout.vep_interaction_poll
            PollType.INTEREST ->
                R.layout.vep_interaction_interest
            else ->
                throw  IllegalStateException("Invalid Interaction view type")
        }.let {
            // Inflated against the container to get its layout params but not attached; setupViews
            // adds it afterwards. The root of each layout must implement
            // InteractionOnVideoCallback, or the cast below fails.
            requireContext().layoutInflater.inflate(
                it,
                requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer),
                false
            )
        }.also {
            interactionOnVideoCallback = it as InteractionOnVideoCallback
            interactionOnVideoCallback.userRole = ViewerRole.AUTHOR
            interactionOnVideoCallback.setOnInteractionReadyListener(this)
            // Editing keeps the effect's existing params; otherwise type-specific defaults are
            // used.
            interactionOnVideoCallback.params = effectLazy?.params ?: createDefaultParams()
        }
    }

    /**
     * Uses the same type lookup as createInteractionView. Quiz and question take the first palette
     * entry, and interest starts with an empty interest.
     */
    private fun createDefaultParams() =
        when(
            effectLazy?.params?.type
                ?: editorViewModel.btnInteractionFLow
                    .value
                    ?.peekContent()
        ) {
            PollType.QUIZ -> {
                InteractionParams.Quiz(appearance = appearanceParamsList[0])
            }
            PollType.POLL -> {
                InteractionParams.Poll()
            }
            PollType.QUESTION -> {
                InteractionParams.Question(appearance = appearanceParamsList[0])
            }
            PollType.INTEREST -> {
                InteractionParams.Interest(InterestData(""))
            }
            else -> throw  IllegalStateException("Unknown interaction type")
        }

    fun submitEditor() {
        // Resets first, then posts the exit so the animation and bitmap capture run on a later
        // main-thread pass, after the reset.
        interactionOnVideoCallback.resetEditors()
        requireView().findViewById<ConstraintLayout>(R.id.editorInteractionRootLayout).post {
            animateEditorOut()
        }
    }

    override val layoutId : Int get() = R.layout.vep_fragment_interaction_editor

    fun getViewFlow() =  viewFlow

    override fun getKeyboardHeightCallback() = onSpaceChanged

    override fun onAttach(context : Context) {
        super.onAttach(context)
        // Tied to this fragment's lifecycle, so the callback only handles back presses while the
        // fragment is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    private val backPressCallback = object : OnBackPressedCallback(true) {
        // Requires a fragment tagged EditorFragment in the same manager; the cast throws if it is
        // missing. hideInteractionAndClose also ends up here through onBackPressed.
        override fun handleOnBackPressed() {
            (parentFragmentManager.findFragmentByTag("EditorFragment")
                    as SdkBaseFragment)
                .onInsetsApplied()

            parentFragmentManager.popBackStack()
        }
    }

    private fun captureBitmap() =
        (interactionOnVideoCallback as View).drawToBitmap(Bitmap.Config.ARGB_8888)

    @Suppress("DEPRECATION")
    private fun getStatusBarHeight() = lastWindowInsets.systemWindowInsetTop.toFloat()

    private fun getColumnCount() : Int {
        val screenWidth = resources.displayMetrics.widthPixels
        val padding = resources.getDimensionPixelSize(R.dimen.vep_keyboard_colors_padding)
        val imageWidth = resources.getDimensionPixelSize(R.dimen.vep_color_editor_image)
        val imageMargin = resources.getDimensionPixelSize(R.dimen.vep_color_editor_margin)
        // Integer division of the usable width by the width of two images plus one margin. For
        // example, a width of 1080, padding of 24, image of 100 and margin of 20 gives (1080 - 48)
        // / 220 = 4.
        return (screenWidth - padding * 2) / (imageWidth * 2 + imageMargin)
    }

    override fun onFlagChanged(flag : Boolean) =
        updateDoneButtonAlpha(flag)

    override fun onQuery(query : String) =
        interactionViewModel.search(query)

    /**
     * The interaction view reports whether its content is complete. Done gets full alpha when it
     * is, half when it is not, and 0 before the entrance animation has run.
     */
    private fun updateDoneButtonAlpha(flag : Boolean) {
        requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn).alpha =
            when {
                isFirstShow -> 0f
                flag -> 1f
                else -> 0.5f
            }
    }

    private fun applyBottomInsets(keyboardHeight : Int) {
        // Both list views get the margin whatever the type, so whichever one is shown sits above
        // the keyboard. With a keyboard of 800 px and an offset of 16 px, the bottom margin is 816
        // px.
        requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager)
                .apply {
                    setMargins(
                        bottom = keyboardHeight + resources.getDimensionPixelSize(R.dimen.vep_interaction_bottom_offset)
                    )
                }

        requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView)
                .apply {
                    setMargins(
                        bottom = keyboardHeight + resources.getDimensionPixelSize(R.dimen.vep_interaction_bottom_offset)
                    )
                }

        if (isFirstShow) {
            showInteractionViews()
            // Flips to false, so later keyboard changes only move the margins and do not replay
            // the animation.
            isFirstShow = !isFirstShow
        }
    }

    private fun handleInterestData(result : InterestResult) {
        when (result) {
            is InterestResult.Success -> {
                // Replaces the adapter's list with the latest search results.
                interestAdapter.submitList(result.interests)
            }
            is InterestResult.Failure -> {
                Log.w("VEFragmentsFlow", "Interest search failed", result.exception)
                // Failures without a message are only logged, with no toast.
                result.exception?.localizedMessage?.let { msg ->
                    context?.showToastText(
                        msg,
                        requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn).height
                    )
                }
            }
        }
    }

    private fun shakeEffect() {
        // Rotates the container 10 degrees left, then 10 degrees right, then back to 0, slowing
        // toward the end.
        ObjectAnimator
            .ofFloat(
                requireView().findViewById<FrameLayout>(R.id.editorInteractionViewContainer),
                View.ROTATION,
                0f,
                -10f,
                10f, 0f
            )
            .apply {
                interpolator = DecelerateInterpolator()
                duration = resources.getInteger(R.integer.vep_shake_duration).toLong()
            }.start()
    }

    private fun hideInteractionAndClose() {
        // Hides only the list used for this type, plus the toolbar.
        if (isQuizOrQuestion) {
            requireView().findViewById<ViewPager>(R.id.editorInteractionDrawableViewPager).visibility = View.GONE
        }
        if (isInterestShown) {
            requireView().findViewById<RecyclerView>(R.id.interactionInterestRecyclerView).visibility = View.GONE
        }
        iconTextViews.forEach { it.visibility = View.GONE }

        // Goes through the activity's back dispatcher, which reaches backPressCallback while this
        // fragment is started and pops it. isSubmitting is reset only afterwards.
        requireActivity().onBackPressed()
        isSubmitting = false
    }
}
