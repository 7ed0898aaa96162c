/*
 * Implements CameraHelper without adding any members, so it relies entirely on what the interface
 * provides by default.
 */
package defaults

import camera.CameraHelper

class DefaultCameraHelper : CameraHelper
