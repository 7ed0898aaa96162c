/*
 * Returns a new DefaultDurationFormatter on each call, as the DurationFormatter in use.
 */
package app.media.gallery

fun createDurationFormatter(): DurationFormatter {
    return DefaultDurationFormatter()
}
