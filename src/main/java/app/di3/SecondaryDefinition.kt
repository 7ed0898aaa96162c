/*
 * Creates a DurationFormatterImplSecond from the Android context Koin holds, and throws if Koin
 * has none.
 */
package app.di3

import app.common.DurationFormatterImplSecond
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val SecondaryDefinition = { scope: Scope, it: ParametersHolder ->
    DurationFormatterImplSecond(scope.androidContext())
}
