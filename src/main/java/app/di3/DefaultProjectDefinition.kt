/*
 * Returns a default-constructed CameraConfig; the Koin scope and the parameters passed to invoke
 * are unused.
 */
package app.di3

import camera.CameraConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultProjectDefinition : Function2<Scope, ParametersHolder, CameraConfig> {
    override fun invoke(p1: Scope, p2: ParametersHolder): CameraConfig {
        return CameraConfig()
    }
}
