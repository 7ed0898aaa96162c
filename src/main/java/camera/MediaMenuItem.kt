/*
 * Six singleton tabs, each pairing a drawable and a string resource id that supply the
 * OverlayAction icon and title; the sealed parent lets a when over them be exhaustive.
 */
package camera

import overlay.OverlayAction
import resources.Drawables
import resources.Strings

sealed class MediaMenuItem(override val iconRes: Int, override val titleRes: Int) : OverlayAction {
    object EditTab : MediaMenuItem(Drawables.editTabIcon, Strings.editTabTitle)
    object CameraTab : MediaMenuItem(Drawables.cameraTabIcon, Strings.cameraTabTitle)
    object AlbumTab : MediaMenuItem(Drawables.albumTabIcon, Strings.albumTabTitle)
    object AllMediaTab : MediaMenuItem(Drawables.allMediaTabIcon, Strings.allMediaTabTitle)
    object PhotoTab : MediaMenuItem(Drawables.photoTabIcon, Strings.photoTabTitle)
    object VideoTab : MediaMenuItem(Drawables.videoTabIcon, Strings.videoTabTitle)
}
