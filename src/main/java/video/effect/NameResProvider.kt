package video.effect

import app.R

/**
 * Title of the "no transition" item of the trimmer's transition list.
 */
object NameResProvider {
    val titleRes: Int = R.string.transition_empty
}
