/*
 * Holds the drafts together with the selected index, and converts that state to and from a
 * JSONObject. toJson writes the current index and one object per draft, storing a parent only as
 * the parent's creation timestamp. fromJson reads the array in two passes. The first builds each
 * draft without a parent, keyed by creation timestamp. The second re-reads the array and links
 * each draft to the parsed draft whose timestamp matches its stored parent. Any parse failure
 * yields an empty state with index -1 instead of throwing.
 */
package app.draft

import android.net.Uri
import android.util.Log
import app.extensions.getLongOrNull
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.Draft
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Represents complete state of draft manager
 */
internal class DraftsState(
    /**
     * Index of current selected draft in [drafts]
     */
    val currentIndex: Int,
    /**
     * List of available drafts
     */
    val drafts: List<Draft>
) {
    
    /**
     * Serializer who may save/restore [DraftsState] to/from [JSONObject]
     */
    companion object DraftsStateSerializer {
        
        // Key for storing list of available drafts
        private const val KEY_AVAILABLE_LIST = "available"
        
        // Key for storing index of current draft
        private const val KEY_CURRENT = "current"
        
        
        // Keys for [Draft]
        private const val KEY_PREVIEW = "preview"
        private const val KEY_PREVIEW_ROTATION = "preview_rotation"
        private const val KEY_DIRECTORY = "dir"
        private const val KEY_CREATED_AT = "created_at"
        private const val KEY_DURATION = "duration"
        private const val KEY_PARENT = "parent"
        private const val KEY_SAME_DAY_INDEX = "sameDayIndex"

        /**
         * The parent is reduced to its creation timestamp, because fromJson uses creation
         * timestamps as the lookup key when it restores parent links.
         */
        private fun draftToJson(draft: Draft) = JSONObject(
            mapOf(
                KEY_SAME_DAY_INDEX to draft.sameDayIndex,
                KEY_PREVIEW to draft.preview.uri.toString(),
                KEY_PREVIEW_ROTATION to draft.preview.rotation.name,
                KEY_CREATED_AT to draft.creationTimestampMs,
                KEY_DIRECTORY to draft.dir.absolutePath,
                KEY_DURATION to draft.durationMs,
                KEY_PARENT to draft.parent?.creationTimestampMs,
            )
        )
        
        /**
         * A missing same-day index or duration defaults to 0 with a warning, and a missing
         * rotation defaults to ROTATION_0. A missing preview, timestamp or directory throws. The
         * parent is left null here and is filled in by fromJson's second pass.
         */
        @Throws(JSONException::class)
        private fun draftFromJson(json: JSONObject) = Draft(
            sameDayIndex = if (json.has(KEY_SAME_DAY_INDEX)) {
                json.getInt(KEY_SAME_DAY_INDEX)
            } else {
                Log.w("DraftManager", "Missing property = $KEY_SAME_DAY_INDEX. Set default = 0")
                0
            },
            preview = Draft.Preview(
                uri = Uri.parse(json.getString(KEY_PREVIEW)),
                rotation = Rotation.valueOf(json.optString(KEY_PREVIEW_ROTATION, Rotation.ROTATION_0.name)),
            ),
            creationTimestampMs = json.getLong(KEY_CREATED_AT),
            dir = File(json.getString(KEY_DIRECTORY)),
            durationMs = if (json.has(KEY_DURATION)) {
                json.getLong(KEY_DURATION)
            } else {
                Log.w("DraftManager", "Missing property = $KEY_DURATION. Set default = 0")
                0L
            },
            parent = null
        )
        
        /**
         * Restore [DraftsState] from [JSONObject]
         */
        fun fromJson(json: JSONObject): DraftsState {
            // runCatching catches every failure inside the block, so a missing key or an unknown
            // rotation name all end in the empty state below.
            return runCatching {
                val availableDraftsJson = json.getJSONArray(KEY_AVAILABLE_LIST)
                // Parse all drafts first without connecting them with their parents
                val availableDrafts: MutableMap<Long, Draft> = LinkedHashMap()
                repeat(availableDraftsJson.length()) { idx ->
                    val draftJson = availableDraftsJson.getJSONObject(idx)
                    val draft = draftFromJson(draftJson)
                    // Two drafts with the same creation timestamp collide here: the later one
                    // replaces the earlier, but it keeps the first one's position in the
                    // LinkedHashMap.
                    availableDrafts[draft.creationTimestampMs] = draft
                }
                // Parse connections between draft and their parents
                repeat(availableDraftsJson.length()) { idx ->
                    val draftJson = availableDraftsJson.getJSONObject(idx)

                    val currentDraftKey = draftJson.getLong(KEY_CREATED_AT)
                    val parentInfoKey = draftJson.getLongOrNull(KEY_PARENT)

                    // getValue finds the entry because the first pass inserted every timestamp
                    // read from this same array.
                    val currentDraft = availableDrafts.getValue(currentDraftKey)
                    // A stored parent timestamp that matches no parsed draft yields a null parent
                    // through the nullable map lookup.
                    availableDrafts[currentDraftKey] = currentDraft.copy(
                        parent = availableDrafts[parentInfoKey]
                    )
                }
                // The stored current index is used as is and is not checked against the number of
                // restored drafts.
                DraftsState(
                    currentIndex = json.getInt(KEY_CURRENT),
                    drafts = availableDrafts.values.toList()
                )
            }.getOrElse {
                DraftsState(
                    currentIndex = -1, drafts = emptyList()
                )
            }
        }
        
        /**
         * Save [DraftsState] to [JSONObject]
         */
        fun toJson(drafts: DraftsState) = JSONObject(
            mapOf(
                KEY_CURRENT to drafts.currentIndex,
                KEY_AVAILABLE_LIST to JSONArray().apply {
                    // Drafts are written in list order, and fromJson keeps that order through its
                    // insertion-ordered map.
                    drafts.drafts.forEach { put(draftToJson(it)) }
                }
            )
        )
    }
}
