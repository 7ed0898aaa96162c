/*
 * Groups the styleable arrays of several custom views with the attribute indices that go with
 * them. A view passes one of the IntArray members to obtainStyledAttributes, then reads the
 * returned TypedArray at the index constants of that same array. An index is a position inside its
 * own array only, so using it on another array's TypedArray reads a different attribute. Most
 * indices sit right under their array, but some are stored apart from it and some drop their
 * prefix.
 */
package res

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object Styleable {
    @JvmField val BLUR_EFFECT_VIEW: IntArray = R.styleable.BLUR_EFFECT_VIEW
    const val POINTER = R.styleable.BLUR_EFFECT_VIEW_POINTER
    @JvmField val EditorOverlayView: IntArray = R.styleable.EditorOverlayView
    const val EditorOverlayView_normalCloseIcon = R.styleable.EditorOverlayView_normalCloseIcon
    const val EditorOverlayView_draftsCloseIcon = R.styleable.EditorOverlayView_draftsCloseIcon
    const val EditorOverlayView_trimIcon = R.styleable.EditorOverlayView_trimIcon
    const val EditorOverlayView_topLeftIcon = R.styleable.EditorOverlayView_topLeftIcon
    const val EditorOverlayView_topRightIcon = R.styleable.EditorOverlayView_topRightIcon
    const val EditorOverlayView_panelBackground = R.styleable.EditorOverlayView_panelBackground
    @JvmField val timelineVideoContainerView: IntArray = R.styleable.timelineVideoContainerView
    /**
     * This index and the ones down to barColor drop their timelineVideoContainerView_ prefix, but
     * each is still a position in timelineVideoContainerView only.
     */
    const val edgeZoneRatio = R.styleable.timelineVideoContainerView_edgeZoneRatio
    const val scrollStep = R.styleable.timelineVideoContainerView_scrollStep
    const val itemHeight = R.styleable.timelineVideoContainerView_itemHeight
    const val cornerRadius = R.styleable.timelineVideoContainerView_cornerRadius
    const val itemLayout = R.styleable.timelineVideoContainerView_itemLayout
    const val secondaryLayout = R.styleable.timelineVideoContainerView_secondaryLayout
    const val transitionBackground = R.styleable.timelineVideoContainerView_transitionBackground
    const val transitionSize = R.styleable.timelineVideoContainerView_transitionSize
    const val transitionIconSize = R.styleable.timelineVideoContainerView_transitionIconSize
    const val barColor = R.styleable.timelineVideoContainerView_barColor
    @JvmField val TimelineContainerView: IntArray = R.styleable.TimelineContainerView
    const val TimelineContainerView_flingVelocityScale = R.styleable.TimelineContainerView_flingVelocityScale
    const val TimelineContainerView_addVideoEnabled = R.styleable.TimelineContainerView_addVideoEnabled
    @JvmField val TimelineEffectsContainerView: IntArray = R.styleable.TimelineEffectsContainerView
    const val TimelineEffectsContainerView_timeline_height = R.styleable.TimelineEffectsContainerView_timeline_height
    const val TimelineEffectsContainerView_timeline_layout_margin = R.styleable.TimelineEffectsContainerView_timeline_layout_margin
    const val TimelineEffectsContainerView_container_color = R.styleable.TimelineEffectsContainerView_container_color
    const val TimelineEffectsContainerView_drop_timeline_color_alpha = R.styleable.TimelineEffectsContainerView_drop_timeline_color_alpha
    const val TimelineEffectsContainerView_container_color_alpha = R.styleable.TimelineEffectsContainerView_container_color_alpha
    const val TimelineEffectsContainerView_effect_padding = R.styleable.TimelineEffectsContainerView_effect_padding
    /**
     * These four indices belong to TimelineContainerView, not to the TimelineEffectsContainerView
     * array just above, so they must be read from a TypedArray of TimelineContainerView.
     */
    const val TimelineContainerView_edgeScrollRatio = R.styleable.TimelineContainerView_edgeScrollRatio
    const val TimelineContainerView_pointer_width = R.styleable.TimelineContainerView_pointer_width
    const val TimelineContainerView_left_pointer_image = R.styleable.TimelineContainerView_left_pointer_image
    const val TimelineContainerView_right_pointer_image = R.styleable.TimelineContainerView_right_pointer_image
    @JvmField val trimmerView: IntArray = R.styleable.trimmerView
    /**
     * The indices down to pointerOffset are positions in trimmerView, with the prefix dropped.
     */
    const val activeColor = R.styleable.trimmerView_activeColor
    const val inactiveColor = R.styleable.trimmerView_inactiveColor
    const val accentColor = R.styleable.trimmerView_accentColor
    const val horizontalPadding = R.styleable.trimmerView_horizontalPadding
    const val pointerWidth = R.styleable.trimmerView_pointerWidth
    const val verticalOffset = R.styleable.trimmerView_verticalOffset
    const val trimmerHeight = R.styleable.trimmerView_trimmerHeight
    const val indicatorHeight = R.styleable.trimmerView_indicatorHeight
    const val indicatorWidth = R.styleable.trimmerView_indicatorWidth
    const val rightPointer = R.styleable.trimmerView_rightPointer
    const val leftPointer = R.styleable.trimmerView_leftPointer
    const val playerLineColor = R.styleable.trimmerView_playerLineColor
    const val borderLine = R.styleable.trimmerView_borderLine
    const val pointerOffset = R.styleable.trimmerView_pointerOffset
    /**
     * Keeps its prefix because the object already has a member named cornerRadius, the
     * timelineVideoContainerView index, and two members of one object cannot share a name.
     */
    const val trimmerView_cornerRadius = R.styleable.trimmerView_cornerRadius
}
