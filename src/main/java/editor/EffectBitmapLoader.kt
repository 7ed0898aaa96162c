package editor

import android.graphics.Bitmap
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams

/**
 * Throws ClassCastException unless the params are a Text effect, whose bitmap is kept as a file.
 */
suspend fun loadEffectBitmap(viewModel: EditorViewModel, effectParams: SerializableFenneNorParams): Bitmap =
    viewModel.sessionHelper.loadBitmap((effectParams as SerializableFenneNorParams.Text).uri)
