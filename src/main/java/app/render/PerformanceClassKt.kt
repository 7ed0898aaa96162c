package app.render

/**
 * @return 'true' if Face AR effects are supported with this [PerformanceClass].
 */
fun PerformanceClass.supportsFaceAR(): Boolean =
    this.effectsClass != EffectsClass.EFFECTS_L0_NO_MASK
