package timeline

import app.R

// Theme attributes reached through this holder: each member is the app.R field it names.
object IconRes {
    const val editTrackTheme = R.attr.editTrackTheme
    const val d = R.attr.d
    const val timelineTextStyle = R.attr.timelineTextStyle
    const val addTextIcon = R.attr.addTextIcon
    const val addStickerIcon = R.attr.addStickerIcon
    const val editIcon = R.attr.editIcon
    const val deleteIcon = R.attr.deleteIcon
}
