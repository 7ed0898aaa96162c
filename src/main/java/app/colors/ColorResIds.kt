package app.colors

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    const val white = R.color.white
    const val black = R.color.black
    const val yellow = R.color.yellow
    const val red = R.color.red
    const val blue = R.color.blue
    const val greenNeon = R.color.greenNeon
    const val darkBlue = R.color.darkBlue
    const val purple = R.color.purple
    const val mintGreen = R.color.mintGreen
    const val brown = R.color.brown
    const val mainGray = R.color.mainGray
    const val gray = R.color.gray
    const val transparent = R.color.transparent
}
