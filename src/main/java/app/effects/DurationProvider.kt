/*
 * Exposes a duration in milliseconds for implementers to supply.
 */
package app.effects

interface DurationProvider {
    val durationMs: Long
}
