package timeline

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object Placeholders {
    const val effectImage = R.drawable.effect_image
}
