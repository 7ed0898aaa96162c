/*
 * Sends the editor init analytics event once the license has been initialized.
 */
package app.analytics

import analytics.Analytics
import app.license.EditorListener

class EditorInitListener : EditorListener {
    override fun onLicenseInitialized() {
        Analytics.sendEvent(VideoEditorEvent.VideoEditorInit)
    }
}
