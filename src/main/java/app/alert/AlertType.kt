package app.alert

/**
 * A kind of alert the camera screen asks its alert provider to show.
 */
interface AlertType
