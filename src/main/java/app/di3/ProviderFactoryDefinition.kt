/*
 * Delegates to ExportActionFactory.createExportActionHandler, so the registered value is whatever
 * that factory method returns.
 */
package app.di3

import app.export.draft.ExportActionFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val ProviderFactoryDefinition = { scope: Scope, it: ParametersHolder ->
    ExportActionFactory.createExportActionHandler()
}
