package app.core

/**
 * The chosen media can not be used by the effect (e.g. a background video in an unsupported format).
 */
class EffectUnsupportedException : Exception("Media is not supported by the effect")
