package app.transitions

import app.media.gallery.ViewFactory

/**
 * Declares no members and relies on ViewFactory defaults.
 */
class EmptyTimelineHolder : ViewFactory
