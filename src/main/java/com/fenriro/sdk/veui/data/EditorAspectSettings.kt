/*
 * Defines the aspect-ratio choices the editor offers as a sealed set: four fixed singletons, an
 * Original choice whose ratio comes from the first recorded clip's metadata, and a Free choice
 * whose ratio can be set directly. Each variant carries an icon resource and an aspect ratio
 * expressed as width divided by height. Every variant implements Parcelable by writing a leading
 * int 1 that its CREATOR reads and discards, and only Free also writes its ratio. Original and
 * Free get their starting ratio, and Original its Context, through Koin injection, so Koin must be
 * running before either is constructed.
 */
package com.fenriro.sdk.veui.data

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import app.media.gallery.VideoMetadataReader
import app.media2.AspectRatioProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import resources.DrawableRes

/**
 * textRes defaults to 0, and no variant here passes a value for it.
 */
@Keep
sealed class EditorAspectSettings(
    override val iconRes: Int,
    override val textRes: Int = 0
) : AspectSettings {
    @Keep
    object _9_16 : EditorAspectSettings(DrawableRes.ic_aspect_9_16) {
        /**
         * The ratio is width over height, so 9 / 16 = 0.5625 is a portrait frame.
         */
        override val aspectRatio: AspectRatio = AspectRatio(0.5625)

        @JvmField
        val CREATOR = object : Parcelable.Creator<_9_16> {
            override fun createFromParcel(parcel: Parcel): _9_16 {
                // Reads the marker int so the parcel position matches what writeToParcel wrote.
                // Returning the singleton keeps a single instance after unparcelling, so reference
                // equality still holds.
                parcel.readInt()
                return _9_16
            }
            override fun newArray(size: Int): Array<_9_16?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    @Keep
    object _4_5 : EditorAspectSettings(DrawableRes.ic_aspect_4_5) {
        override val aspectRatio: AspectRatio = AspectRatio(0.8)

        @JvmField
        val CREATOR = object : Parcelable.Creator<_4_5> {
            override fun createFromParcel(parcel: Parcel): _4_5 {
                parcel.readInt()
                return _4_5
            }
            override fun newArray(size: Int): Array<_4_5?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    @Keep
    object _4_3 : EditorAspectSettings(DrawableRes.ic_aspect_4_3) {
        override val aspectRatio: AspectRatio = AspectRatio(1.3333333333333333)

        @JvmField
        val CREATOR = object : Parcelable.Creator<_4_3> {
            override fun createFromParcel(parcel: Parcel): _4_3 {
                parcel.readInt()
                return _4_3
            }
            override fun newArray(size: Int): Array<_4_3?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    @Keep
    object _16_9 : EditorAspectSettings(DrawableRes.ic_aspect_16_9) {
        override val aspectRatio: AspectRatio = AspectRatio(1.7777777777777777)

        @JvmField
        val CREATOR = object : Parcelable.Creator<_16_9> {
            override fun createFromParcel(parcel: Parcel): _16_9 {
                parcel.readInt()
                return _16_9
            }
            override fun newArray(size: Int): Array<_16_9?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    @Keep
    class Original() : EditorAspectSettings(DrawableRes.ic_aspect_original), KoinComponent {
        /**
         * Both injected values are resolved lazily on first access through Koin.
         */
        private val appContext by inject<Context>()
        private val defaultAspectRatioProvider by inject<AspectRatioProvider>()

        /**
         * provide() runs on every construction, including through the secondary constructor, which
         * then overwrites the result.
         */
        override var aspectRatio: AspectRatio = defaultAspectRatioProvider.provide()
            private set

        constructor(aspectRatio: AspectRatio) : this() {
            this.aspectRatio = aspectRatio
        }

        /**
         * Only the first range's clip is read. With no ranges, Uri.EMPTY is passed to open(). If
         * open() returns null, the ratio is left unchanged.
         */
        fun setVideoRanges(videoRanges: List<VideoRecordRange>) {
            val firstRecordUri = videoRanges.firstOrNull()?.contentUri ?: Uri.EMPTY
            val metadataReader = VideoMetadataReader.open(appContext, firstRecordUri)
            metadataReader?.use {
                // Width and height are swapped for videos rotated by 90 or 270 degrees
                val rotation = metadataReader.rotation
                // A 1920x1080 clip with rotation 90 becomes width 1080 and height 1920, which
                // gives a ratio of 0.5625.
                val (videoWidth, videoHeight) =
                    if (rotation == 90 || rotation == 270) {
                        metadataReader.videoHeight to metadataReader.videoWidth
                    } else {
                        metadataReader.videoWidth to metadataReader.videoHeight
                    }

                val aspect = videoWidth.toDouble() / videoHeight.toDouble()
                // A height of 0 yields Infinity, or NaN when the width is also 0. In either case
                // the previous ratio is kept.
                if (!aspect.isInfinite() && !aspect.isNaN()) {
                    aspectRatio = AspectRatio(videoWidth.toDouble() / videoHeight)
                }
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Original> {
                override fun createFromParcel(parcel: Parcel): Original {
                    parcel.readInt()
                    return Original()
                }
                override fun newArray(size: Int): Array<Original?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    @Keep
    class Free() : EditorAspectSettings(DrawableRes.ic_aspect_free), KoinComponent {
        private val defaultAspectRatioProvider by inject<AspectRatioProvider>()

        override var aspectRatio: AspectRatio = defaultAspectRatioProvider.provide()
            private set

        constructor(aspectRatio: AspectRatio) : this() {
            this.aspectRatio = aspectRatio
        }

        /**
         * This is the only public way to change a Free ratio after construction.
         */
        fun setAspect(aspectRatio: AspectRatio) {
            this.aspectRatio = aspectRatio
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Free> {
                override fun createFromParcel(parcel: Parcel): Free {
                    parcel.readInt()
                    // The reads must follow the write order in writeToParcel, which is the marker
                    // int and then the ratio as a double.
                    return Free(AspectRatio(parcel.readDouble()))
                }
                override fun newArray(size: Int): Array<Free?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
            // Stores the raw aspect double, which createFromParcel wraps back into an AspectRatio.
            out.writeDouble(aspectRatio.aspect)
        }
    }

    companion object
}
