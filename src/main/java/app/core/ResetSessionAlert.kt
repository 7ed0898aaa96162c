package app.core

import app.alert.AlertType

/**
 * Asks whether to drop the clips recorded in this session.
 */
object ResetSessionAlert : AlertType
