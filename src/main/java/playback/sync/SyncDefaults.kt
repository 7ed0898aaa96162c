/*
 * Holds one shared top-level default timestamp, the rational 1000 over 1.
 */
package playback.sync

import app.media2.Rational

val defaultTimestamp = Rational(1000L, 1L)
