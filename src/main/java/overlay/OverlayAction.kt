package overlay

/**
 * An action or tab offered on the camera overlay, shown with an icon and a title.
 */
interface OverlayAction {
    val iconRes: Int
    val titleRes: Int
}
