/*
 * Enumerates the filter values EFFECT, TRACK and ALL, in that order.
 */
package app.media.gallery

enum class EffectFilter {
    EFFECT,

    TRACK,

    ALL
}
