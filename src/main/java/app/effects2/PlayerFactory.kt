/*
 * Builds effect-player engines and the asset and Face AR helpers, and translates app-side
 * parameters (images, pixel formats, process options, touches and sync modes) into SDK types.
 * createPlayer and createOfflinePlayer share one construction path: a configuration from width and
 * height, a player built from it, and IllegalStateException if that player is null. Only the
 * preview path then sets maxFaces and a consistency mode. The object holds no state, and
 * EffectPlayerWrapper calls its converters for each frame or request.
 */
package app.effects2

import android.content.Context
import android.util.Size
import app.render.EffectConfigParser
import app.render.RenderEngine
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.effect_player.CameraOrientation
import com.fenriro.sdk.effect_player.ConsistencyMode
import com.fenriro.sdk.effect_player.ProcessImageParams
import com.fenriro.sdk.effect_player.b_2
import com.fenriro.sdk.effect_player.c_2
import com.fenriro.sdk.types.FullImageData
import com.fenriro.sdk.types.PixelFormat
import com.fenriro.sdk.types.PixelRect
import com.fenriro.sdk.types.Touch
import effect.text.FrameCallback
import effect.text.FrameParamsSink
import effect.text.SyncMode
import effect.text.TouchParams

object PlayerFactory {

    fun createPlayer(size: Size, maxFaces: Int): RenderEngine {

        val playerConfiguration = c_2.a(
            size.width,
            size.height
        )

        val player = b_2.a(playerConfiguration)
            ?: throw IllegalStateException(
                "Instance must be initialized!"
            )

        player.setMaxFaces(maxFaces)
        // SYNCHRONOUS_WHEN_EFFECT_LOADED is what toConsistencyMode returns for
        // DEFAULT_SYNCHRONOUS_WHEN_TRACKING, so calling setFrameConfig with that value restores
        // this starting mode.
        player.setRenderConsistencyMode(ConsistencyMode.SYNCHRONOUS_WHEN_EFFECT_LOADED)

        return EffectPlayerWrapper(player, EffectConfigParser())
    }

    /**
     * Reads assets through the app's AssetManager, with the app's files directory as the root
     * path.
     */
    fun createAssetLoader(context: Context): AssetLoader {
        return AssetLoader(
            assetManager = context.assets,
            rootPath = context.filesDir,
        )
    }

    fun createFaceArProvider(context: Context, faceArToken: String): EffectPlayerHost {
        // Each call builds its own AssetLoader.
        return EffectPlayerHost(context, createAssetLoader(context), faceArToken)
    }

    fun createOfflinePlayer(size: Size, maxFaces: Int): RenderEngine {
        // Built the same way as in createPlayer, but neither maxFaces nor a consistency mode is
        // set here.
        val playerConfiguration = c_2.a(
            size.width,
            size.height
        )

        val player = b_2.a(playerConfiguration)
            ?: throw IllegalStateException(
                "EffectPlayer for offline video must be initialized!"
            )

        return EffectPlayerWrapper(player, EffectConfigParser())
    }


    /**
     * Chooses the layout by frame type: PUSH_FRAME uses explicit planes and strides, HQ_PHOTO
     * passes the image object with its orientation, and PLAY_VIDEO uses a packed single plane with
     * face orientation 0. The when has no else branch, so a new type fails compilation until it is
     * handled.
     */
    fun convertFullImage(fullImageDataParams: FullImageDataParams): FullImageData = when (fullImageDataParams.type) {
        FullImageDataParams.a_2.PUSH_FRAME -> toFullImage(fullImageDataParams)
        FullImageDataParams.a_2.HQ_PHOTO -> toOrientedFullImage(fullImageDataParams)
        FullImageDataParams.a_2.PLAY_VIDEO -> toPlanarFullImage(fullImageDataParams)
    }

    fun convertPixelFormat(pixelFormatType: FrameCallback): PixelFormat = mapPixelFormat(pixelFormatType)

    fun convertProcessImageParams(processImageParams: FrameParamsSink) = mapProcessImageParams(processImageParams)

    fun convertTouch(touchParams: TouchParams): Touch = mapTouch(touchParams)

    /**
     * The mapping is one-to-one, and only DEFAULT_SYNCHRONOUS_WHEN_TRACKING changes its name,
     * becoming SYNCHRONOUS_WHEN_EFFECT_LOADED.
     */
    fun toConsistencyMode(consistencyMode: SyncMode): ConsistencyMode = when (consistencyMode) {
        SyncMode.SYNCHRONOUS -> ConsistencyMode.SYNCHRONOUS
        SyncMode.ASYNCHRONOUS_CONSISTENT -> ConsistencyMode.ASYNCHRONOUS_CONSISTENT
        SyncMode.DEFAULT_SYNCHRONOUS_WHEN_TRACKING -> ConsistencyMode.SYNCHRONOUS_WHEN_EFFECT_LOADED
        SyncMode.ASYNCHRONOUS_INCONSISTENT -> ConsistencyMode.ASYNCHRONOUS_INCONSISTENT
    }

    /**
     * Coordinates and id are copied unchanged, with no scaling or rotation.
     */
    private fun mapTouch(touchParams: TouchParams): Touch = Touch(
        touchParams.x,
        touchParams.y,
        touchParams.id
    )

    private fun toOrientedFullImage(params: FullImageDataParams): FullImageData = FullImageData(
        params.image,
        FullImageData.Orientation(
            params.toCameraOrientation(),
            params.isRequireMirroring,
            params.faceOrientation
        ),
    )

    /**
     * Both enums share the simple name CameraOrientation, so the app-side one is written fully
     * qualified, and each value maps to the one with the same degree.
     */
    private fun FullImageDataParams.toCameraOrientation(): CameraOrientation = when (cameraOrientation) {
        com.fenriro.sdk.core.params.CameraOrientation.DEG_0 -> CameraOrientation.DEG_0
        com.fenriro.sdk.core.params.CameraOrientation.DEG_90 -> CameraOrientation.DEG_90
        com.fenriro.sdk.core.params.CameraOrientation.DEG_180 -> CameraOrientation.DEG_180
        com.fenriro.sdk.core.params.CameraOrientation.DEG_270 -> CameraOrientation.DEG_270
    }

    private fun toFullImage(params: FullImageDataParams): FullImageData {
        // A pixelFormat of 1 builds a single-plane image from plane0 and rowStride0. Any other
        // value builds a three-plane image, with each plane's row and pixel strides passed through
        // as given.
        return if (params.pixelFormat == 1) {
            FullImageData(
                params.plane0,
                Size(params.width, params.height),
                params.rowStride0,
                FullImageData.Orientation(
                    params.toCameraOrientation(),
                    params.isRequireMirroring,
                    params.faceOrientation
                )
            )
        } else {
            FullImageData(
                Size(params.width, params.height),
                params.plane0,
                params.plane1,
                params.plane2,
                params.rowStride0,
                params.rowStride1,
                params.rowStride2,
                params.pixelStride0,
                params.pixelStride1,
                params.pixelStride2,
                FullImageData.Orientation(
                    params.toCameraOrientation(),
                    params.isRequireMirroring,
                    params.faceOrientation
                )
            )
        }
    }

    // Single plane with 4 bytes per pixel, rows packed without padding
    private fun toPlanarFullImage(params: FullImageDataParams): FullImageData = FullImageData(
        params.plane0,
        Size(params.width, params.height),
        params.width * 4,
        FullImageData.Orientation(
            params.toCameraOrientation(),
            params.isRequireMirroring,
            0
        )
    )

    private fun mapPixelFormat(pixelFormat: FrameCallback): PixelFormat = when (pixelFormat) {
        FrameCallback.RGBA -> PixelFormat.RGBA
        FrameCallback.RGB -> PixelFormat.RGB
        FrameCallback.BGR -> PixelFormat.BGR
        FrameCallback.BGRA -> PixelFormat.BGRA
        FrameCallback.ARGB -> PixelFormat.ARGB
    }

    private fun mapProcessImageParams(params: FrameParamsSink): ProcessImageParams {
        // isFlipped becomes the mirroring flag. Each acne area is copied in left, top, right,
        // bottom order, and null areas give an empty list rather than null: two rects give two
        // PixelRects, and none gives an empty list.
        val isMirrored = params.isFlipped
        val acneRegions = ArrayList<PixelRect>().apply {
            params.acneUserAreas?.let { addAll(it.map { rect -> PixelRect(rect.left, rect.top, rect.right, rect.bottom) }) }
        }
        return ProcessImageParams(isMirrored, acneRegions, null)
    }
}
