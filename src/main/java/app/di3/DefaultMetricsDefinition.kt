/*
 * Returns an ObjectEditorConfig built with its default constructor, without reading the Koin scope
 * or the parameters.
 */
package app.di3

import objecteditor.ObjectEditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultMetricsDefinition : Function2<Scope, ParametersHolder, ObjectEditorConfig> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ObjectEditorConfig {
        return ObjectEditorConfig()
    }
}
