/*
 * Persists an editing session as one JSON object in a file, keyed by section names such as
 * entryPoint, cameraRecordings, editor, trimmer and one array per effect kind. Setters go through
 * updateJsonFile, which takes a one-permit semaphore, reads the whole file, changes the in-memory
 * object and rewrites the file from scratch. Getters read the file through readJsonObject under
 * the same semaphore. Converting each value to and from JSON is left to the mapper objects, so
 * this object only decides which key is touched and when the file is rewritten.
 */
package app.editor2

import android.util.Log
import app.editor.ColorParams
import app.editor.EditorParams
import app.editor2.EffectJsonMapper.HiResEffectJson
import app.editor2.EffectJsonMapper.MusicEffectJson
import app.editor2.EffectJsonMapper.PixelateEffectJson
import app.editor2.EffectJsonMapper.TextEffectJson
import app.editor2.EffectJsonMapper.TimedEffectJson
import app.extensions.writeBytesSafely
import app.media2.CameraTrackParams
import app.media2.SerializableCameraRecording
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams.Blur
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams.Sticker
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams.Text
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.Semaphore

object SessionJsonSerializer {

    /**
     * Snapshot of the editor state written by setData and rebuilt by getData; objectEffects holds
     * text, sticker and blur effects together and is split by type into three arrays when written.
     */
    data class SerializedEditorEffects(
        val color: ColorParams?,
        val videoVolume: Float,
        val musicEffects: List<SerializableMusicEffectParams>,
        val objectEffects: List<SerializableFenneNorParams>,
        val visualEffects: List<SerializableTimedEffectParams>,
    )

    /**
     * Single permit shared by updateJsonFile and readJsonObject, so a read never sees a
     * half-rewritten file and two updates never interleave. The semaphore is not reentrant:
     * calling any getter from inside an update block, or from a builder passed to setData or
     * setMusicEffectsFromBuilder, blocks forever.
     */
    private val lock = Semaphore(1)

    /**
     * Runs update on the current file content while holding the lock; nothing is saved unless the
     * update block itself calls writeJsonFile.
     */
    private fun updateJsonFile(file: File, update: JSONObject.() -> Unit) {
        try {
            lock.acquire()
        } catch (e: InterruptedException) {
            // An interrupt while waiting skips the update entirely, so the caller's change is
            // dropped with only a log entry.
            Log.w("SessionJsonSerializer", e)
            return
        }
        try {
            // readJsonFile is used here rather than readJsonObject because the lock is already
            // held.
            readJsonFile(file).apply(update)
        } catch (e: Exception) {
            // Any exception from the update, including one thrown by a builder lambda, is logged
            // and swallowed; if it happens before writeJsonFile, the file keeps its old content.
            Log.w("SessionJsonSerializer", e)
        } finally {
            lock.release()
        }
    }

    /**
     * Parses the file without locking, so callers must already hold the lock. A missing or
     * zero-length file yields an empty object.
     */
    private fun readJsonFile(file: File): JSONObject {
        return try {
            if (file.exists() && file.length() > 0) {
                val jsonString = file.readText()
                JSONObject(jsonString)
            } else {
                JSONObject()
            }
        } catch (e: JSONException) {
            // Malformed content is treated as an empty session, so the next update rewrites the
            // file with only the keys it sets and the earlier content is lost.
            Log.w("SessionJsonSerializer", e)
            JSONObject()
        }
    }

    private fun writeJsonFile(file: File, json: JSONObject) {
        try {
            // Truncating before writing is needed because a shorter JSON text would otherwise
            // leave trailing bytes from the previous, longer content.
            RandomAccessFile(file, "rw").use { accessFile ->
                accessFile.setLength(0)
                // Output is indented by two spaces per nesting level.
                accessFile.writeBytesSafely(json.toString(2).toByteArray())
            }
        } catch (e: IOException) {
            // Write failures are logged and not rethrown, so callers cannot tell whether the
            // session was saved.
            Log.e("SessionJsonSerializer", "Can not serialize session", e)
        }
    }

    private fun readJsonObject(file: File): JSONObject {
        // Unlike updateJsonFile, acquire sits outside the try, so an InterruptedException reaches
        // the caller and no release happens for a permit that was never taken.
        lock.acquire()
        return try {
            if (file.exists() && file.length() > 0) {
                val jsonString = file.readText()
                JSONObject(jsonString)
            } else {
                JSONObject()
            }
        } catch (e: JSONException) {
            Log.w("SessionJsonSerializer", e)
            JSONObject()
        } finally {
            lock.release()
        }
    }

    /**
     * With org.json, putting a null value removes the key instead of storing JSON null, which
     * clearCameraRecordings relies on.
     */
    private fun JSONObject.putJsonValue(key: String, value: Any?) = put(key, value)

    // Serializes every element of type T into a JSON array stored under the given key
    private inline fun <reified T> JSONObject.putEffects(
        key: String,
        effects: Iterable<*>,
        toJson: (T) -> Any?
    ) {
        // Elements of other types are dropped and the key is always replaced, so input with no T
        // elements stores an empty array. For example, [Text, Sticker, Text] with T = Text writes
        // an array of two.
        val filtered = effects.filterIsInstance<T>()
        val array = JSONArray()
        filtered.forEach { array.put(toJson(it)) }
        put(key, array)
    }

    /**
     * Replaces one top-level key and rewrites the whole file in the same locked step.
     */
    private fun writeField(file: File, key: String, value: Any?) {
        updateJsonFile(file) {
            putJsonValue(key, value)
            writeJsonFile(file, this)
        }
    }

    fun setEntryPoint(dest: File, entryPoint: String) {
        writeField(dest, "entryPoint", EntryPointJsonMapper.toJson(entryPoint))
    }

    fun getEntryPoint(source: File): String? =
        readJsonObject(source).optJSONObject("entryPoint")?.let(EntryPointJsonMapper::fromJson)

    fun setMaxCameraVideoDuration(dest: File, duration: Long) {
        writeField(dest, "maxCameraVideoDuration", MaxVideoDurationJsonMapper.toJson(duration))
    }

    fun getMaxCameraVideoDuration(source: File): Long? =
        readJsonObject(source).optJSONObject("maxCameraVideoDuration")?.let(
            MaxVideoDurationJsonMapper::fromJson
        )

    fun setCameraRecording(dest: File, cameraRecording: SerializableCameraRecording) {
        updateJsonFile(dest) {
            // The existing array is passed to RecordingJsonMapper.append; only when the key is
            // absent is a fresh array built from the single recording.
            val cameraRecordingsArr = optJSONArray("cameraRecordings")?.let {
                RecordingJsonMapper.append(it, cameraRecording)
            } ?: RecordingJsonMapper.toJsonArray(cameraRecording)
            putJsonValue("cameraRecordings", cameraRecordingsArr)
            writeJsonFile(dest, this)
        }
    }

    fun removeCameraRecording(dest: File, uri: String) {
        updateJsonFile(dest) {
            // Without a cameraRecordings array, the file is left untouched and not rewritten.
            optJSONArray("cameraRecordings")?.let { array ->
                val newArray = RecordingJsonMapper.removeByUri(array, uri)
                putJsonValue("cameraRecordings", newArray)
                writeJsonFile(dest, this)
            }
        }
    }

    fun clearCameraRecordings(dest: File) {
        updateJsonFile(dest) {
            putJsonValue("cameraRecordings", null)
            writeJsonFile(dest, this)
        }
    }

    /**
     * A missing key yields an empty list; JSONException is declared for errors while collecting
     * the entries.
     */
    @Throws(JSONException::class)
    fun getCameraRecordings(source: File): List<String> =
        readJsonObject(source).optJSONArray("cameraRecordings")
            ?.let { RecordingJsonMapper.collectEffects(it) }
            ?: emptyList()

    fun setAspect(dest: File, settings: AspectSettings?) {
        writeField(dest, "aspect", AspectSettingsSerializer.toJson(settings))
    }

    fun getAspect(source: File): AspectSettings? =
        readJsonObject(source).optJSONObject("aspect")?.let(AspectSettingsSerializer::fromJson)

    /**
     * A missing array is replaced by an empty one, so the result is never null.
     */
    fun getPixelateEffects(source: File): List<Blur> =
        EffectJsonMapper.PixelateEffectJson.fromJson(
            readJsonObject(source).optJSONArray("pixelateOnVideo") ?: JSONArray()
        )

    fun setCameraTrack(dest: File, cameraTrack: CameraTrackParams?) {
        updateJsonFile(dest) {
            // A null track deletes the stored one, and the file is rewritten only if the key
            // existed.
            if (cameraTrack == null) {
                if (has("cameraTrack")) {
                    remove("cameraTrack")
                    writeJsonFile(dest, this)
                }
            } else {
                val jsonCameraTrack = TrackDataJsonMapper.toJson(cameraTrack)
                putJsonValue("cameraTrack", jsonCameraTrack)
                writeJsonFile(dest, this)
            }
        }
    }

    fun getCameraTrack(source: File): CameraTrackParams? {
        return readJsonObject(source).optJSONObject("cameraTrack")?.let {
            TrackDataJsonMapper.fromJson(it)
        }
    }

    /**
     * Replaces all three object-effect arrays at once: a kind with no entries in effects ends up
     * as an empty array rather than keeping its old content.
     */
    fun setObjectEffects(dest: File, effects: Iterable<SerializableFenneNorParams>) {
        updateJsonFile(dest) {
            putEffects<Text>("textOnVideo", effects) { TextEffectJson.toJson(it) }

            putEffects<Sticker>("gifOnVideo", effects) { HiResEffectJson.toJson(it) }

            putEffects<Blur>("pixelateOnVideo", effects) { PixelateEffectJson.toJson(it) }

            writeJsonFile(dest, this)
        }
    }

    /**
     * Inserts or replaces a single effect by uuid in the array matching its type, leaving the
     * other arrays as they are. For example, with stored text effects of uuids a and b, a Text
     * with uuid b overwrites index 1, while a Text with uuid c is appended at index 2.
     */
    fun setFenneNor(dest: File, effect: SerializableFenneNorParams) {
        updateJsonFile(dest) {
            when (effect) {
                is Text -> {
                    (optJSONArray("textOnVideo") ?: JSONArray()).let {
                        TextEffectJson.fromJson(it).toMutableList()
                    }.let { textEffects ->
                        val existingEffect = textEffects.withIndex().find {
                            it.value.uuid == effect.uuid
                        }

                        if (existingEffect != null) {
                            textEffects[existingEffect.index] = effect
                        } else {
                            textEffects += effect
                        }

                        // The whole list, old entries included, is re-encoded and stored back
                        // under the same key.
                        putEffects<Text>("textOnVideo", textEffects) {
                            TextEffectJson.toJson(it)
                        }
                    }
                }
                is Sticker -> {
                    (optJSONArray("gifOnVideo") ?: JSONArray()).let {
                        HiResEffectJson.fromJson(it).toMutableList()
                    }.let { stickerEffects ->
                        val existingEffect = stickerEffects.withIndex().find {
                            it.value.uuid == effect.uuid
                        }

                        if (existingEffect != null) {
                            stickerEffects[existingEffect.index] = effect
                        } else {
                            stickerEffects += effect
                        }

                        putEffects<Sticker>("gifOnVideo", stickerEffects) {
                            HiResEffectJson.toJson(it)
                        }
                    }
                }
                is Blur -> {
                    (optJSONArray("pixelateOnVideo") ?: JSONArray()).let {
                        PixelateEffectJson.fromJson(it).toMutableList()
                    }.let { blurEffects ->
                        val existingEffect = blurEffects.withIndex().find {
                            it.value.uuid == effect.uuid
                        }

                        if (existingEffect != null) {
                            blurEffects[existingEffect.index] = effect
                        } else {
                            blurEffects += effect
                        }

                        putEffects<Blur>("pixelateOnVideo", blurEffects) {
                            PixelateEffectJson.toJson(it)
                        }
                    }
                }
            }

            writeJsonFile(dest, this)
        }
    }

    /**
     * Replaces the stored music list wholesale; an empty iterable leaves an empty array.
     */
    fun setMusicEffects(dest: File, effects: Iterable<SerializableMusicEffectParams>) {
        updateJsonFile(dest) {
            putEffects<SerializableMusicEffectParams>("musicOnVideo", effects) {
                MusicEffectJson.toJson(it)
            }

            writeJsonFile(dest, this)
        }
    }

    /**
     * Replaces the stored timed effects wholesale, the same way setMusicEffects handles music.
     */
    fun setTimedEffects(dest: File, effects: Iterable<SerializableTimedEffectParams>) {
        updateJsonFile(dest) {
            putEffects<SerializableTimedEffectParams>("timedEffectsOnVideo", effects) {
                TimedEffectJson.toJson(it)
            }

            writeJsonFile(dest, this)
        }
    }

    fun setVolume(dest: File, volume: Float) {
        writeField(dest, "volume", VolumeJsonMapper.toJson(volume))
    }

    fun setEditor(
        dest: File,
        editorParams: EditorParams
    ) {
        writeField(dest, "editor", EditorParamsJsonMapper.toJson(editorParams))
    }

    /**
     * Removing an absent key changes nothing, but the file is still rewritten.
     */
    fun removeTrimmer(dest: File) {
        updateJsonFile(dest) {
            remove("trimmer")
            writeJsonFile(dest, this)
        }
    }

    /**
     * Returns null when no editor object is stored.
     */
    fun getEditor(dest: File): EditorParams? =
        readJsonObject(dest).optJSONObject("editor")?.let(EditorParamsJsonMapper::fromJson)

    fun setTrimmer(
        dest: File,
        trimmerParams: EditorParams
    ) {
        writeField(dest, "trimmer", TrimmerJsonMapper.toJson(trimmerParams))
    }

    fun getTrimmer(dest: File): EditorParams? =
        readJsonObject(dest).optJSONObject("trimmer")?.let(TrimmerJsonMapper::fromJson)

    fun setMusicEffectsFromBuilder(
        dest: File,
        effectsBuilder: () -> Iterable<SerializableMusicEffectParams>
    ) {
        updateJsonFile(dest) {
            // The builder runs while the lock is held, so it sees no concurrent update, but it
            // must not call any getter of this object.
            val effects = effectsBuilder()
            putEffects<SerializableMusicEffectParams>("musicOnVideo", effects) {
                MusicEffectJson.toJson(it)
            }

            writeJsonFile(dest, this)
        }
    }

    fun setData(dest: File, dataBuilder: () -> SerializedEditorEffects) {
        updateJsonFile(dest) {
            // Evaluated under the lock; if the builder throws, nothing is written.
            val data = dataBuilder()
            // A null color leaves any stored colorOnVideo as it was rather than removing it.
            data.color?.let {
                ColorJsonMapper.toJson(it).also {
                    putJsonValue("colorOnVideo", it)
                }
            }

            // Volume, music, every object-effect kind and timed effects are always overwritten,
            // even with empty lists.
            VolumeJsonMapper.toJson(data.videoVolume).also {
                putJsonValue("volume", it)
            }

            putEffects<SerializableMusicEffectParams>("musicOnVideo", data.musicEffects) {
                MusicEffectJson.toJson(it)
            }

            putEffects<Text>("textOnVideo", data.objectEffects) {
                TextEffectJson.toJson(it)
            }

            putEffects<Sticker>("gifOnVideo", data.objectEffects) {
                HiResEffectJson.toJson(it)
            }

            putEffects<Blur>("pixelateOnVideo", data.objectEffects) {
                PixelateEffectJson.toJson(it)
            }

            putEffects<SerializableTimedEffectParams>("timedEffectsOnVideo", data.visualEffects) {
                TimedEffectJson.toJson(it)
            }

            writeJsonFile(dest, this)
        }
    }

    fun getData(source: File): SerializedEditorEffects {
        return readJsonObject(source).let {
            val color = it.optJSONObject("colorOnVideo")?.let {
                ColorJsonMapper.fromJson(it)
            }

            val videoVolume = it.optJSONObject("volume")?.let {
                // An absent volume defaults to 1f.
                VolumeJsonMapper.fromJson(it)
            } ?: 1f

            // objectEffects is rebuilt in the fixed order text, stickers, blurs, so the
            // interleaving passed to setData is not restored.
            SerializedEditorEffects(
                color = color,
                videoVolume = videoVolume,
                musicEffects = it.optJSONArray("musicOnVideo").let { array ->
                    MusicEffectJson.fromJson(array ?: JSONArray())
                },
                objectEffects = it.optJSONArray("textOnVideo").let { array ->
                    TextEffectJson.fromJson(
                        array ?: JSONArray()
                    )
                } + it.optJSONArray("gifOnVideo").let { jsonArray ->
                    HiResEffectJson.fromJson(jsonArray ?: JSONArray())
                } + it.optJSONArray("pixelateOnVideo").let { jsonArray ->
                    PixelateEffectJson.fromJson(jsonArray ?: JSONArray())
                },
                visualEffects = it.optJSONArray("timedEffectsOnVideo").let {
                    TimedEffectJson.fromJson(it ?: JSONArray())
                },
            )
        }
    }

    fun getMusicEffects(source: File): List<SerializableMusicEffectParams> {
        // A missing array yields an empty list.
        return readJsonObject(source).optJSONArray("musicOnVideo").let {
            MusicEffectJson.fromJson(it ?: JSONArray())
        }
    }

    fun getAllEffects(source: File): List<SerializableEffectParams> {
        return readJsonObject(source).let {
            // Concatenates every stored effect kind in the order text, sticker, music, timed,
            // blur; camera recordings, color and volume are not included.
            TextEffectJson.fromJson(it.optJSONArray("textOnVideo") ?: JSONArray()) +
                    HiResEffectJson.fromJson(it.optJSONArray("gifOnVideo") ?:JSONArray()) +
                    MusicEffectJson.fromJson(it.optJSONArray("musicOnVideo")  ?:JSONArray()) +
                    TimedEffectJson.fromJson(it.optJSONArray("timedEffectsOnVideo")  ?:JSONArray()) +
                    PixelateEffectJson.fromJson(it.optJSONArray("pixelateOnVideo") ?:JSONArray())
        }
    }
}
