/*
 * Declares the action run with an activity after export, optionally given the successful export
 * result.
 */
package app.export.draft

import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.export.data.ExportResult

interface ExportActionHandler {
    fun doAction(activity: AppCompatActivity, success: ExportResult.Success? = null)
}
