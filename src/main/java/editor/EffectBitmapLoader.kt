package editor

import android.graphics.Bitmap
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams

/**
 * Throws ClassCastException unless the params are ImageParams.
 */
suspend fun loadEffectBitmap(viewModel: EditorViewModel, effectParams: SerializableFenneNorParams): Bitmap =
    viewModel.sessionHelper.loadBitmap((effectParams as SerializableFenneNorParams.ImageParams).imagePath)
