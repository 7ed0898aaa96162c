/*
 * Creates a DurationFormatterImpl from the Android context Koin holds, and fails if Koin was
 * started without one.
 */
package app.di3

import app.common.DurationFormatterImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DurationFormatterDefinition = { scope: Scope, it: ParametersHolder ->
    DurationFormatterImpl(scope.androidContext())
}
