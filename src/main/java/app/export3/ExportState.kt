/*
 * Outcome of an export. Success carries the exported videos, a result Bundle and a preview, and
 * Failure carries the thrown cause.
 */
package app.export3

import android.os.Bundle
import com.fenriro.sdk.export.data.ExportedVideo

/**
 * Because the class is sealed, a when over ExportState needs only these two cases.
 */
internal sealed class ExportState {

    data class Success(
        val videoList: List<ExportedVideo>,
        val exportBundle: Bundle,
        val preview: PreviewResult2
    ) : ExportState()

    data class Failure(val exportedTaskException: Throwable) : ExportState()
}
