/*
 * Launches a media picker with an Intent the caller builds and turns its result into the list of
 * chosen Uris. createArgs packs the picker settings into a Bundle under fixed keys, and
 * parseParams reads them back into Params on the picker side, so both must use the same key
 * strings.
 */
package app.media2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import app.render.MediaType2
import com.fenriro.sdk.core.media.MediaType

class MediaPickerContract : ActivityResultContract<Intent, List<Uri>>() {
    /**
     * The Intent is returned unchanged, so the Bundle from createArgs has to be added to it by the
     * caller.
     */
    override fun createIntent(context: Context, input: Intent): Intent = input
    /**
     * resultCode is not checked; a missing intent or extra gives an empty list.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
        intent?.getParcelableArrayListExtra(GalleryActivity.RESULT_EXTRA_MEDIA_DATA) ?: listOf()

    internal data class Params(
        val mode: MediaRequestMode,
        val types: List<MediaType>,
        val maxCount: Int,
        val minCount: Int,
        val supportedFormats: List<String>
    )

    companion object {
        // The defaults request exactly one item of any MediaType, limited to picture and video
        // formats.
        fun createArgs(
            mode: MediaRequestMode,
            types: List<MediaType> = MediaType.values().toList(),
            maxCount: Int = 1,
            minCount: Int = 1,
            supportedFormats: Set<String> = MediaType2.PICTURE.formats + MediaType2.VIDEO.formats
        ): Bundle =
            bundleOf(
                "EXTRA_MEDIA_REQUEST_MODE" to mode,
                "EXTRA_MEDIA_TYPE" to types,
                "EXTRA_MEDIA_DATA_MAX_COUNT" to maxCount,
                "EXTRA_MEDIA_DATA_MIN_COUNT" to minCount,
                "EXTRA_MEDIA_SUPPORTED_FORMATS" to supportedFormats,
            )

        // Missing counts fall back to 1. For example, maxCount 3 with minCount 5 fails the require
        // with IllegalArgumentException.
        internal fun parseParams(bundle: Bundle): Params {
            val minCount = bundle.getInt(
                "EXTRA_MEDIA_DATA_MIN_COUNT",
                1
            )
            val maxCount = bundle.getInt(
                "EXTRA_MEDIA_DATA_MAX_COUNT",
                1
            )
            require(maxCount >= minCount) { "Wrong params on media request. maxCount must be more or equal to minCount" }
            // Mode has no fallback: a missing key makes this non-null cast throw.
            val mode = bundle.getSerializable("EXTRA_MEDIA_REQUEST_MODE") as MediaRequestMode
            val types: List<MediaType> = (bundle.getSerializable("EXTRA_MEDIA_TYPE")
                    as? List<MediaType>) ?: emptyList()
            // Formats are stored as a Set but read back as any Collection and copied to a list;
            // they are empty if absent.
            val supportedFormats: List<String> =
                (bundle.getSerializable("EXTRA_MEDIA_SUPPORTED_FORMATS") as? Collection<String>)
                    ?.toList() ?: emptyList()
            return Params(mode, types, maxCount, minCount, supportedFormats)
        }
    }
}
