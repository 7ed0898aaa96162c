package resources

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object DrawableRes {
    const val timelineThumb = R.drawable.timeline_thumb
    const val ic_aspect_9_16 = R.drawable.ic_aspect_9_16
    const val ic_aspect_4_5 = R.drawable.ic_aspect_4_5
    const val ic_aspect_4_3 = R.drawable.ic_aspect_4_3
    const val ic_aspect_16_9 = R.drawable.ic_aspect_16_9
    const val ic_aspect_original = R.drawable.ic_aspect_original
    const val ic_aspect_free = R.drawable.ic_aspect_free
}
