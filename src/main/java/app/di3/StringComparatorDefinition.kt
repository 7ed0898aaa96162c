/*
 * Returns a new Comparator each call that orders strings by String.compareTo, which compares
 * UTF-16 code units, so "B" sorts before "a".
 */
package app.di3

import java.util.Comparator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory definition for a natural-order Comparator<String>.
 */
private object StringComparatorDefinition : (Scope, ParametersHolder) -> Comparator<String> {
    override fun invoke(scope: Scope, params: ParametersHolder): Comparator<String> =
        Comparator { o1, o2 -> o1.compareTo(o2) }
}
