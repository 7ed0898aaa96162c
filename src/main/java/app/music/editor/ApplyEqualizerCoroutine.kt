/*
 * Replaces a music effect's audio with an equalized copy, or with its unprocessed source when the
 * equalizer is cleared or fails. A given equalizer renders the source into a new WAV in a
 * per-source cache folder under the draft directory. A native failure falls back to the source and
 * posts an error event. The effect is then copied with the chosen file's URI and the equalizer,
 * and passed to updateEffect on the default dispatcher.
 */
package app.music.editor

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.net.toFile
import app.audio.decode.FFmpegException
import app.extensions.deleteSubfiles
import app.music.error.EditorError
import app.render.AppDispatchers
import app.ui.Event
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * コルーチン: イコライザーを適用し音声エフェクトを更新。
 */
internal suspend fun MusicEditorViewModel.applyEqualizerCoroutine(
    effect: EditorMusicEffect,
    equalizerEffect: EqualizerEffect?
) {
    // toFile accepts only a file-scheme URI and throws for any other scheme.
    val sourceFile = effect.sourceUri.toFile()

    val destFile = when (equalizerEffect) {
        null -> sourceFile // 新しいイコライザーが使用されていない場合は、ソースファイルを使用する。
        else -> {
            val trackCache = File(
                getDraftManager().getDraft().getDir(),
                "transformed_${xn.k_2.s(sourceFile)}"
            )

            // ディレクトリ内の既存ファイルを削除する
            trackCache.deleteSubfiles()

            // ファイルをキャッシュするディレクトリを作成する
            trackCache.mkdirs()

            // Older outputs for this source were cleared above, and the elapsed-realtime suffix
            // gives each run a new file name.
            val cacheFile = File(trackCache, "transformed_${xn.k_2.s(sourceFile)}_${SystemClock.elapsedRealtimeNanos()}.wav")
            if(cacheFile.exists()) {
                cacheFile.delete()
            }

            // 出力ファイルを事前に作成する
            cacheFile.createNewFile()

            // process reports success as a Boolean. Only FFmpegException is caught, so any other
            // exception leaves this function and no update is made.
            val success = try {
                getEqualizer().process(
                    sourceFile,
                    cacheFile,
                    equalizerEffect.filterGraph
                )
            } catch (e: FFmpegException) {
                Log.e(
                    "MusicEditorViewModel",
                    "Error compressed Native Libs. Look documentation",
                    e
                )

                // エラーを通知する
                CoroutineScope(AppDispatchers.get().defaultDispatcher).launch {
                    // The error event is launched in its own scope and not awaited, so the
                    // fallback to the source file goes ahead at once.
                    getErrorsLive().q(
                        Event(EditorError.NativeLibraryError),
                    )
                }

                // 例外発生時は、処理前のソース音源を利用
                false
            }

            // エラーの際は新しいトラックは使わず、古いものを利用する
            if (success) cacheFile else sourceFile
        }
    }

    // Every component is kept except the eighth, set to destFile's URI, and the tenth, set to
    // equalizerEffect. For example, with a null equalizer the eighth becomes the source file's URI
    // and the tenth becomes null.
    withContext(AppDispatchers.get().defaultDispatcher) {
        // すでに存在する音声を置き換える。
        updateEffect(
            effect.copy(
                effect.component1(),
                effect.component2(),
                effect.component3(),
                effect.component4(),
                effect.component5(),
                effect.component6(),
                effect.component7(),
                Uri.fromFile(destFile),
                effect.component9(),
                equalizerEffect,
                effect.component11(),
                effect.component12(),
                effect.component13(),
                effect.component14(),
                effect.component15(),
                effect.component16(),
                effect.component17()
            )
        )
    }
}
