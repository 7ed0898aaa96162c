package video.effect

import app.R

/**
 * Pictures of the "no transition" item of the trimmer's transition list.
 */
object IconResProvider {
    val thumbRes: Int = R.drawable.transition_empty
    val iconRes: Int = R.drawable.transition_empty
}
