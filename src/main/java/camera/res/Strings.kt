package camera.res

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object Strings {
    const val speedX05 = R.string.speedX05
    const val speedX1 = R.string.speedX1
    const val speedX2 = R.string.speedX2
    const val speedX3 = R.string.speedX3
}
