package app.media.gallery

import com.fenriro.sdk.core.data.Draft
import kotlinx.coroutines.flow.StateFlow

interface DraftsHelper {

    /**
     * The drafts shown in the drafts list.
     */
    val draftsFlow: StateFlow<List<Draft>>
}
