package app.media2

import android.app.Activity
import android.net.Uri

/**
 * Verifies whether the application has access to the given media files.
 * */
interface MediaAccessChecker {
  /**
   * Gives one answer for the whole list, not one per Uri.
   */
  fun checkMediaAccess(activity: Activity, mediaList: List<Uri>): Boolean
}
