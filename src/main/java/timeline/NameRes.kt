package timeline

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object NameRes {
    const val edit_volume_percent = R.string.edit_volume_percent
    const val edit_track_min_duration = R.string.edit_track_min_duration
    const val edit_track_fade_seconds = R.string.edit_track_fade_seconds
    const val effectTitle = R.string.effectTitle
    const val addTextName = R.string.addTextName
    const val addStickerName = R.string.addStickerName
    const val editName = R.string.editName
    const val deleteName = R.string.deleteName
}
