package app.render

/**
 * Simple performance classes describe devices as abstract categories of performance.
 * Each class has an optimal resolution and an [EffectsClass].
 */
enum class PerformanceClass(
    val optimalResolution: Resolutions.Resolution,
    val effectsClass: EffectsClass
) {


    /**
     * Declared from lowest to highest. C0 and C1 both get VGA360 with no masks; only C5 reaches
     * EFFECTS_L3_HIGH.
     */
    PERF_C0_NOT_SUPPORTED(Resolutions.Resolution.VGA360, EffectsClass.EFFECTS_L0_NO_MASK),
    PERF_C1_LOWEST(Resolutions.Resolution.VGA360, EffectsClass.EFFECTS_L0_NO_MASK),
    PERF_C2_LOW(Resolutions.Resolution.VGA360, EffectsClass.EFFECTS_L1_LOW),
    PERF_C3_MEDIUM(Resolutions.Resolution.HD, EffectsClass.EFFECTS_L2_MEDIUM),
    PERF_C4_HIGH(Resolutions.Resolution.FHD, EffectsClass.EFFECTS_L2_MEDIUM),
    PERF_C5_HIGHEST(Resolutions.Resolution.FHD, EffectsClass.EFFECTS_L3_HIGH);

}
