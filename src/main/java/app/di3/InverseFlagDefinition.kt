package app.di3

import camera.CameraConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Negates the flag, e.g. supportsMultiRecords = false yields true.
 */
val InverseFlagDefinition = { scope: Scope, it: ParametersHolder ->
    !scope.get<CameraConfig>(CameraConfig::class, null, null).supportsMultiRecords
}
