package creation

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object EffectsResources {
    const val defaultResId = R.drawable.default_res_id
}
