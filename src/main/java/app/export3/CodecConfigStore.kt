/*
 * Persists the chosen codec profile in SharedPreferences under one key, and falls back to the
 * given default when nothing is stored.
 */
package app.export3

import android.content.SharedPreferences
import app.android.getPreference
import app.android.putPreference
import app.media.CodecProfile

class CodecConfigStore(
    private val sharedPrefs: SharedPreferences,
    private val defaultCodecConfig: CodecProfile,
) {

    companion object {

        private const val KEY_CODECS_CONFIG = "KEY_CODEC_CONFIG"
    }

    /**
     * Copies the stored value into the shared CodecProfile.currentCodec at construction. The
     * setter below does not update it, and isNotHevc reads that shared value.
     */
    init {
        // Take codec value from persistent storage on init
        CodecProfile.currentCodec = codecConfig
    }

    var codecConfig: CodecProfile
        get() = CodecProfile.valueOf(sharedPrefs.getPreference(KEY_CODECS_CONFIG, defaultCodecConfig.name))
        set(value) {
            sharedPrefs.putPreference(KEY_CODECS_CONFIG, value.name)
        }

    val isNotHevc: Boolean
        get() = CodecProfile.currentCodec != CodecProfile.HEVC
}
