package app.di3

import app.common.DurationFormatterImpl
import org.koin.android.ext.koin.androidContext
import app.net.errors.ParametersHolder
import org.koin.core.scope.Scope

/**
 * This formatter needs only the Koin Android context.
 */
val DurationFormatterDefinition = { scope: Scope, it: ParametersHolder ->
    DurationFormatterImpl(scope.androidContext())
}
