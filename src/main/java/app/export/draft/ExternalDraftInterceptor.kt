/*
 * Suspending hook run when a draft is saved; it reports the outcome as a Result.
 */
package app.export.draft

import android.app.Activity
import com.fenriro.sdk.core.data.Draft

interface ExternalDraftInterceptor {
    suspend fun onDraftSaved(activity: Activity, draft: Draft): Result<Unit>
}
