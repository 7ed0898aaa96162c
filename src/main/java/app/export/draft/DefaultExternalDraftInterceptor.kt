/*
 * Logs the saved draft and always returns success, so this default interceptor never stops the
 * flow that calls it.
 */
package app.export.draft

import android.app.Activity
import android.util.Log
import com.fenriro.sdk.core.data.Draft

class DefaultExternalDraftInterceptor : ExternalDraftInterceptor {

    override suspend fun onDraftSaved(activity: Activity, draft: Draft): Result<Unit> {
        Log.d("DefaultExternalDraftInterceptor", "onDraftSaved $draft")
        return Result.success(Unit)
    }
}
