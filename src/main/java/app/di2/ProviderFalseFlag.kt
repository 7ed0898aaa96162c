package app.di2

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Parameters passed when resolving the "mediaDataProvider" definition.
 */
object ProviderFalseFlag : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        // Every resolution gets a fresh holder carrying exactly one value, false.
        return parametersOf(false)
    }
}
