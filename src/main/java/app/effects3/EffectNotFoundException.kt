package app.effects3

/**
 * No stored effect has the requested name.
 */
class EffectNotFoundException : Exception("Effect not found")
