package app.timeline.gesture

import android.view.GestureDetector

/**
 * Gesture listener for timelines that only react to flings: subclasses override onFling.
 */
abstract class FlingListener : GestureDetector.SimpleOnGestureListener()
