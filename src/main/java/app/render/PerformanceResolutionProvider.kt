/*
 * Answers every resolution query with the optimal resolution of the device's PerformanceClass, so
 * preview, record, export and default all return the same value. The class is read from the
 * HardwareClassProvider once, when this object is built.
 */
package app.render

class PerformanceResolutionProvider(
    private val hardwareClassProvider: HardwareClassProvider
) : ResolutionProvider {

    /**
     * Captured at construction. For example, PERF_C3_MEDIUM fixes all four results at HD, and a
     * later change in the provider's answer is not seen.
     */
    private val performanceClass: PerformanceClass = hardwareClassProvider.getHardwareClass()

    override fun getPreviewResolution(): Resolutions.Resolution =
        performanceClass.optimalResolution

    override fun getRecordResolution(): Resolutions.Resolution =
        performanceClass.optimalResolution

    override fun getExportResolution(): Resolutions.Resolution =
        performanceClass.optimalResolution

    override fun getDefaultResolution(): Resolutions.Resolution =
        performanceClass.optimalResolution

}
