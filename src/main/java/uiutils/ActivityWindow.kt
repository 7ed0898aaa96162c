package uiutils

import android.app.Activity
import androidx.core.view.WindowCompat

/**
 * Lays the activity's content out edge to edge, so that its fragments receive the window insets
 * they apply to their own views.
 */
fun attach(activity: Activity) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
}
