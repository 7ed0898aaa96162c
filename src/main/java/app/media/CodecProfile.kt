/*
 * Ordered codec fallback levels, each mapping to CodecProfile2 entries. The shared currentCodec
 * starts at HEVC, and advanceProfile moves it once to AVC_PROFILES, returning false from then on.
 */
package app.media

enum class CodecProfile {
    HEVC,
    AVC_PROFILES,
    BASELINE;

    val codecs: Array<CodecProfile2>
        get() = when(this) {
            HEVC -> CodecProfile2.values()
            AVC_PROFILES -> CodecProfile2.values().toList().minus(CodecProfile2.H265_MAIN).toTypedArray()
            BASELINE -> arrayOf(CodecProfile2.H264_BASELINE_FALLBACK)
        }

    companion object {
        var currentCodec = HEVC
            @JvmStatic get

        fun advanceProfile(): Boolean {
            return when (currentCodec) {
                HEVC -> {
                    currentCodec = AVC_PROFILES
                    true
                }
                else -> false
            }
        }
    }
}
