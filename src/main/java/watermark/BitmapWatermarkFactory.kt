/*
 * Wraps the provider's bitmap in a watermark effect with the given alignment, or returns null when
 * the provider has no bitmap.
 */
package watermark

class BitmapWatermarkFactory(
    private val watermarkProvider: BitmapProvider
) : WatermarkFactory {

    override fun createWatermark(alignment: WatermarkAlignment): WatermarkEffect? {
        val bitmap = watermarkProvider.bitmap

        return bitmap?.let {
            WatermarkEffect(bitmap, alignment)
        }
    }
}
