package resources

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    const val orangeStart = R.color.orangeStart
    const val orangeEnd = R.color.orangeEnd
    const val blackStart = R.color.blackStart
    const val blackEnd = R.color.blackEnd
    const val blueStart = R.color.blueStart
    const val blueEnd = R.color.blueEnd
    const val purpleStart = R.color.purpleStart
    const val purpleEnd = R.color.purpleEnd
    const val pinkStart = R.color.pinkStart
    const val pinkEnd = R.color.pinkEnd
    const val white = R.color.white
}
