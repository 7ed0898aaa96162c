package timeline

import app.R

// Timeline item backgrounds reached through this holder (drawable names must be lower case).
object ItemRes {
    const val c = R.drawable.timeline_music_item
    const val itemWidth = R.drawable.timeline_object_item
}
