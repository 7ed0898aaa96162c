package app.res

import app.R

// Layouts reached through this holder: each member is the app.R field it names.
object LayoutIds {
    const val dialog_stickers = R.layout.dialog_stickers
    const val interestItem = R.layout.interest_item
    const val itemAspectSettings = R.layout.item_aspect_settings
    const val itemVideoRecordRange = R.layout.item_video_record_range
}
