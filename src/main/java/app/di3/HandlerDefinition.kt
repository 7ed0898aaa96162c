package app.di3

import app.common.DurationFormatterImplAlt
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Alternate formatter, also built only from the Android context.
 */
val HandlerDefinition = { scope: Scope, it: ParametersHolder ->
    DurationFormatterImplAlt(scope.androidContext())
}
