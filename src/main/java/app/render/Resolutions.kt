/*
 * Models a requested resolution as a named tier, an unspecified choice or the original size. Each
 * tier pairs a size with a bitrate scaled from 1,024,000; FHD gets 1,024,000 × 32 / 5 = 6,553,600.
 */
package app.render

sealed interface Resolutions {
    object UnspecifiedResolution: Resolutions

    enum class Resolution(val size: Int, val bitrate: Int) : Resolutions {
        VGA240(240,1024_000),
        VGA360(360,1024_000 * 6 / 5),
        VGA480(480, 1024_000 * 2),
        QHD540(540, 1024_000 * 12 / 5),
        HD(720, 1024_000 * 4),
        FHD(1080, 1024_000 * 32 / 5),
        QHD(1440, 1024_000 * 256 / 25),
        UHD(2160, 1024_000 * 512 / 25),
    }

    object OriginalResolution: Resolutions
}
