package camera

/**
 * What the device's camera supports, as the camera screen asks it ([CameraFeatureProvider]).
 */
interface CameraFeature : CameraFeatureProvider
