/*
 * Keeps the list of drafts and the selected draft in two state flows, loads both from a sessions
 * JSON file when constructed, and writes them back after every change. Each change builds a new
 * list, points the current draft at the entry with the same creation time, and then calls
 * saveSessions. When a draft is removed, its folder is deleted only after that save. Recording
 * chunks and the edits file are resolved from whichever draft is current, so some operations
 * briefly swap the current draft to reach another draft's data. GIF covers are built in the
 * background on the IO scope.
 */
package app.draft

import android.content.Context
import android.net.Uri
import android.util.Log
import app.android.getFilePath
import app.android.isSameDay
import app.android.replaceAll
import app.audio.decode.FFmpegException
import app.audio.decode.GifMaker
import app.common.R
import app.editor2.EditorApi
import app.extensions.showToastText
import app.extensions.writeBytesSafely
import app.media.VideoDetails
import app.media.gallery.DraftManager
import app.media.gallery.Session
import app.media.gallery.SessionDirectories
import app.media.gallery.SessionDirectoryLayout
import app.media.gallery.UriHelper
import app.render.AppDispatchers
import camera.RecordingSession
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.Draft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.Stack

internal class DraftManagerImpl(
    rootStorageDir: File,
    private val uriHelper: UriHelper,
    private val cameraSessionHelper: Lazy<RecordingSession>,
    private val editorSessionHelper: Lazy<EditorApi>,
    private val gifMaker: GifMaker,
    private val context: Context
) : DraftManager {

    /**
     * Created on construction; mkdirs does nothing when the folder already exists.
     */
    private val sessionsDir = File(rootStorageDir, "sessions").also {
        it.mkdirs()
    }
    /**
     * Created up front so that readText in readSessionState has a file to read on first launch.
     */
    private val sessionsFile = File(sessionsDir, "sessions.json").also {
        if (!it.exists()) it.createNewFile()
    }

    companion object {

        private const val TAG = "DraftManager"
    }

    private val scope = CoroutineScope(AppDispatchers.getIoDispatcher())

    /**
     * Assigned in init, because its first value depends on the stored state.
     */
    private val currentDraftState: MutableStateFlow<Draft>
    private val draftsState = MutableStateFlow<List<Draft>>(listOf())

    /**
     * Caches the last layout together with its directory, so repeated sessionDirectories calls for
     * the same folder return the same object.
     */
    private var lastRootSession: Pair<File, SessionDirectoryLayout>? = null

    /**
     * JSONObject.quote escapes the text and wraps it in quotes; stripping the quotes leaves the
     * form the text takes inside a JSON string, so a path can be matched in raw JSON text.
     */
    private fun String.jsonEscape(): String {
        return JSONObject.quote(this).removeSurrounding("\"")
    }

    /**
     * Builds a draft but does not add it to the list. Its folder is named after the creation
     * timestamp, and its number counts the other drafts made on the same day plus one: two such
     * drafts today give 3.
     */
    private fun createDraft(parent: Draft? = null): Draft {
        val creationTimestampMs = System.currentTimeMillis()
        // Leaves out the current draft, because clear() replaces it with the draft being created.
        val existing = draftsState.value.filterNot { it.isSameCreationTime(currentDraftState.value) }
        val sameDayIndex = existing.nextDraftNumber(creationTimestampMs)
        return Draft(
            sameDayIndex = sameDayIndex,
            creationTimestampMs = creationTimestampMs,
            preview = Draft.Preview.empty(),
            dir = File(sessionsDir, creationTimestampMs.toString()),
            durationMs = 0L,
            parent = parent
        )
    }

    /**
     * With no stored drafts, a fresh draft is created, selected and written at once; otherwise the
     * stored list is restored and the entry at currentIndex is selected.
     */
    init {
        val state = readSessionState()
        val defaultList: List<Draft>
        val defaultSelectedDraft: Draft
        val saveState: Boolean

        if (state.drafts.isEmpty()) {
            saveState = true
            defaultSelectedDraft = createDraft()
            defaultList = listOf(defaultSelectedDraft)
        } else {
            saveState = false
            defaultSelectedDraft = state.drafts[state.currentIndex]
            defaultList = state.drafts
        }

        draftsState.value = defaultList
        // Must be assigned before saveSessions, which reads it.
        currentDraftState = MutableStateFlow(defaultSelectedDraft)

        if (saveState) {
            saveSessions()
        }
    }

    /**
     * Unparsable content is logged and replaced by an empty JSONObject before it reaches
     * DraftsState.fromJson.
     */
    private fun readSessionState(): DraftsState {
        val json = try {
            JSONObject(sessionsFile.readText())
        } catch (e: JSONException) {
            Log.w(TAG, e)
            JSONObject()
        }
        return DraftsState.fromJson(json)
    }

    override val currentDraftFlow: StateFlow<Draft>
        get() = currentDraftState.asStateFlow()

    override fun getCurrentDraft(): Draft {
        return currentDraftFlow.value
    }

    /**
     * Swaps the current draft for a new one, renumbers the list, saves it, and only then deletes
     * the old draft's folder.
     */
    override fun clear() {
        val currentDraft = currentDraftFlow.value

        // Reset list with initial draft
        val newDraft = createDraft()
        val newList = draftsState.value.toMutableList()
        newList.removeAll { it.isSameCreationTime(currentDraft) }
        newList.add(newDraft)

        newList.replaceAll(newList.renumberDrafts())

        currentDraftState.value = newDraft
        draftsState.value = newList

        saveSessions()
        currentDraft.dir.deleteRecursively()
    }

    // Temporarily makes the given draft current to read its recording session
    private fun sessionStackOf(draft: Draft): Stack<Session> {
        val oldDraft = currentDraftState.value
        currentDraftState.value = draft
        val result = cameraSessionHelper.value.getChunks()
        // Restores the previous draft, so the caller's current draft looks unchanged once the read
        // is done.
        currentDraftState.value = oldDraft
        return result
    }

    private fun previewFile() = File(
        editorSessionHelper.value.cacheDirectory,
        "draft_preview.gif"
    )

    /**
     * Only the top session of the stack supplies clips.
     */
    private fun Stack<Session>.clipsOf(): List<VideoDetails> {
        return if (isNotEmpty()) peek().videoRecords
        else listOf()
    }

    /**
     * If the first clip's URI resolves to a file path, a GIF is launched in the background into
     * draft_preview.gif. The preview then points at that file before the GIF is written. Otherwise
     * the clip URI is kept, which is Uri.EMPTY when there are no clips. Rotation comes from the
     * first clip, or ROTATION_0 without one.
     */
    private fun Stack<Session>.buildPreview(overwrite: Boolean): Draft.Preview {
        val details = clipsOf().firstOrNull()
        val previewUri = details?.contentUri ?: Uri.EMPTY
        val tmpFile = previewFile()
        return previewUri.getFilePath(context)
            ?.let { original -> scope.launch { original.extractFile(tmpFile, overwrite) } }
            ?.let { Draft.Preview(Uri.fromFile(tmpFile), details?.rotation ?: Rotation.ROTATION_0) }
            ?: Draft.Preview(previewUri, details?.rotation ?: Rotation.ROTATION_0)
    }

    /**
     * Adds up the durations of the top session's clips; clips of 1500 and 2500 ms give 4000.
     */
    private fun Stack<Session>.totalDuration(): Long {
        return clipsOf().sumOf { it.durationMs }
    }

    /**
     * True when the stack is empty or its top session holds no clips.
     */
    private fun Stack<Session>.hasNoRecords(): Boolean {
        return if (!empty()) {
            return peek().videoRecords.isEmpty()
        } else true
    }

    /**
     * Does nothing if the target is already current or is not in the list. If replaceIfEmpty is
     * set and nothing was recorded, the outgoing draft is removed from the list. Otherwise its
     * entry is updated with a fresh preview and duration.
     */
    override fun setCurrentDraft(draft: Draft, overwriteCover: Boolean, replaceIfEmpty: Boolean) {
        if (currentDraftState.value.isSameCreationTime(draft)) return
        if (draftsState.value.none { it.isSameCreationTime(draft) }) return

        val currentDraftValue = currentDraftState.value
        val currentDraftSessionStack = sessionStackOf(currentDraftValue)

        if (replaceIfEmpty && currentDraftSessionStack.hasNoRecords()) {
            saveDraft(currentDraftValue)
        } else {
            deleteDraft(
                currentDraftValue.copy(
                    preview = currentDraftSessionStack.buildPreview(overwrite = overwriteCover),
                    durationMs = currentDraftSessionStack.totalDuration()
                )
            )
        }

        // The target is looked up again in the updated list so that the current draft is a list
        // entry; if it has vanished, the method returns without saving.
        currentDraftState.value = draftsState.value.firstOrNull {
            it.isSameCreationTime(draft)
        } ?: return

        saveSessions()
    }

    /**
     * Returns the result of makeGif at width 360. On FFmpegException it logs the error, shows a
     * toast on the main dispatcher and returns false.
     */
    private fun String.extractFile(outputFile: File, overwrite: Boolean): Boolean {
        val gifParams = GifMaker.Params(outputFile, width = 360)
        return try {
            gifMaker.makeGif(this, gifParams, overwrite)
        } catch (k: FFmpegException) {
            Log.e(TAG, "Error compressed Native Libs. Look documentation", k)
            CoroutineScope(AppDispatchers.getMainDispatcher()).launch {
                context.showToastText(
                    context.getString(R.string.internal_error)
                )
            }
            return false
        }
    }

    /**
     * The clone records the source as its parent and gets a copy of the source's folder. It is
     * added to the list and saved before its edits file is looked up.
     */
    override fun copy(draft: Draft, overwriteCover: Boolean): Draft {
        val clonedDraft = createDraft(draft)
        draft.dir.copyRecursively(clonedDraft.dir)

        draftsState.value += clonedDraft
        saveSessions()

        val currentDraft = currentDraftState.value

        // The edits file is resolved for the current draft, so switch to the clone to get it
        setCurrentDraft(clonedDraft)
        val file = editorSessionHelper.value.file
        setCurrentDraft(currentDraft)

        // Rewrites every occurrence of the source folder's path in the copied edits file, so the
        // clone's edits point at its own folder.
        file.writeText(
            file.readText().replace(
                oldValue = draft.dir.absolutePath.jsonEscape(),
                newValue = clonedDraft.dir.absolutePath.jsonEscape(),
                ignoreCase = false
            )
        )

        // Read again from the list because switching away from the clone can replace its entry
        // with one carrying a new preview and duration.
        return draftsState.value.first { it.isSameCreationTime(clonedDraft) }
    }

    /**
     * A null rootDir means the current draft's folder; cache hits are compared by absolute path.
     */
    override fun sessionDirectories(rootDir: File?): SessionDirectoryLayout {
        val lastSession = lastRootSession
        val dir = rootDir ?: currentDraftFlow.value.dir

        if (lastSession != null && lastSession.first.absolutePath == dir.absolutePath) {
            return lastSession.second
        }

        return SessionDirectories(uriHelper, dir).also {
            lastRootSession = dir to it
        }
    }

    override val draftsFlow: StateFlow<List<Draft>>
        get() = draftsState.asStateFlow()

    /**
     * Removes every entry with the draft's creation time and adds a fresh draft if the list ends
     * up empty. It keeps the current draft if that draft is still listed, otherwise selects the
     * first entry, and deletes the removed draft's folder after saving.
     */
    override fun saveDraft(draft: Draft) {
        val currentDraftValue = currentDraftFlow.value

        val newList = draftsState.value.toMutableList().let {
            it.removeAll { curr -> curr.isSameCreationTime(draft) }
            if (it.isEmpty()) it.add(createDraft())
            it
        }

        newList.replaceAll(newList.renumberDrafts())

        currentDraftState.value = newList.firstOrNull {
            it.isSameCreationTime(currentDraftValue)
        } ?: newList.first()
        draftsState.value = newList

        saveSessions()
        draft.dir.deleteRecursively()
    }

    /**
     * Replaces the entry with the same creation time by the given copy. The list keeps its length,
     * and nothing is added when no entry matches.
     */
    override fun deleteDraft(draft: Draft) {
        val newList = draftsState.value.map {
            if (it.isSameCreationTime(draft)) draft else it
        }

        val currentDraft = currentDraftState.value

        currentDraftState.value = newList.firstOrNull {
            it.isSameCreationTime(currentDraft)
        } ?: newList.first()
        draftsState.value = newList

        saveSessions()
    }

    /**
     * Counts the drafts in this list created on the same calendar day as the timestamp, plus one.
     */
    private fun List<Draft>.nextDraftNumber(creationTimestampMs: Long): Int {
        val uiReference = Date(creationTimestampMs)
        val sameDayIndex = filter { Date(it.creationTimestampMs).isSameDay(uiReference) }.size + 1
        return sameDayIndex
    }

    /**
     * Returns the drafts sorted by creation time. The draft at sorted position i gets one plus the
     * number of drafts with parent == null that share its day among the first i entries of the
     * receiver list. For example, root drafts A and B from today, listed in that order, become 1
     * and 2.
     */
    private fun List<Draft>.renumberDrafts(): List<Draft> {
        return sortedWith(DraftCreatedComparator())
            .mapIndexed { index, draft ->
                draft.copy(sameDayIndex = take(index).filter { it.parent == null }.nextDraftNumber(draft.creationTimestampMs))
            }
    }

    /**
     * Stores the list together with the index of the current draft. An IOException is only logged,
     * so the in-memory state can then differ from the file.
     */
    private fun saveSessions() = try {
        val currentIndex = draftsState.value.indexOfFirst {
            it.isSameCreationTime(currentDraftState.value)
        }
        val json = DraftsState.toJson(
            DraftsState(
                currentIndex = currentIndex,
                drafts = draftsState.value
            )
        )

        RandomAccessFile(sessionsFile, "rw").use {
            // Opening in "rw" mode does not truncate, so without this a shorter JSON would leave
            // the old file's tail behind.
            it.setLength(0)
            it.writeBytesSafely(json.toString().toByteArray(StandardCharsets.UTF_8))
        }
    } catch (e: IOException) {
        Log.e(TAG, "Can not serialize session", e)
    }

    /**
     * Orders drafts from oldest to newest creation time.
     */
    private class DraftCreatedComparator : Comparator<Draft> {

        override fun compare(old: Draft, new: Draft) = old.creationTimestampMs.compareTo(new.creationTimestampMs)
    }
}
