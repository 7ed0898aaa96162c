package app.render

interface ResolutionProvider {
    /** Resolution for effects preview & applying effects stage */
    fun getPreviewResolution(): Resolutions.Resolution

    /** Resolution for recording video with applied effects */
    fun getRecordResolution(): Resolutions.Resolution

    /** Resolution for video exporting */
    fun getExportResolution(): Resolutions.Resolution
    /**
     * PerformanceResolutionProvider returns the same value here as for the three stages.
     */
    fun getDefaultResolution(): Resolutions.Resolution
}
