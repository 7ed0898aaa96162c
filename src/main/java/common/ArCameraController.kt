package common

import app.media.gallery.ArConfigProvider

/** The camera's AR setup as the host binds it: the tree's [ArConfigProvider]. */
typealias ArCameraController = ArConfigProvider
