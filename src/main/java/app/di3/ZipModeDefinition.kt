/*
 * Always returns ExportFormat.ZIP, whatever the scope or parameters; with that format, the export
 * definition chooses ExportSessionFactory.
 */
package app.di3

import editor.export.ExportFormat
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ZipModeDefinition : Function2<Scope, ParametersHolder, ExportFormat> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ExportFormat {
        return ExportFormat.ZIP
    }
}
