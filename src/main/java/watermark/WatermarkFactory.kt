/*
 * Contract for building a watermark effect for an alignment, or null when none can be made.
 */
package watermark

interface WatermarkFactory {
    fun createWatermark(alignment: WatermarkAlignment): WatermarkEffect?
}
