/*
 * Playback states; three carry an icon resource, and USER_TRACKING_TIMELINE's icon is null.
 */
package app.effects

import app.res.IconIds

internal enum class PlaybackState(val icon: Int? = null) {
	PAUSED(IconIds.pausedIcon),
	PLAYING(IconIds.playingIcon),
	PLAYING_ALONG_WITH_EFFECT(IconIds.playingWithEffectIcon),
	USER_TRACKING_TIMELINE
}
