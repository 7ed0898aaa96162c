/*
 * ArConfigProvider built from a CameraConfig and a CameraArEffectHandler, with no members of its
 * own.
 */
package camera

import app.media.gallery.ArConfigProvider

class ArCameraConfig(
    private val cameraConfig: CameraConfig,
    private val arEffectHandler: CameraArEffectHandler
) : ArConfigProvider
