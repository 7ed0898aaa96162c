/*
 * Ends the export activity and hands a successful result back to the caller as an Intent extra
 * under EXTRA_EXPORTED_SUCCESS with RESULT_OK.
 */
package app.export2

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.export.draft.ExportActionHandler
import com.fenriro.sdk.export.data.ExportResult

/**
 * Handles the export result
 */
class ExportResultHandler : ExportActionHandler {
    override fun doAction(activity: AppCompatActivity, success: ExportResult.Success?) {
        // A null result closes the activity without calling setResult.
        success ?: return activity.finish()

        val resultIntent = Intent().apply {
            putExtra("EXTRA_EXPORTED_SUCCESS", success)
        }
        with(activity) {
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
}
