package res

import app.R

// Styles reached through this holder: each member is the app.R field it names.
object StyleIds {
    const val popupAnimation = R.style.popupAnimation
}
