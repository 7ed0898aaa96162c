/*
 * Wraps the DraftManager resolved from the Koin scope in a DraftManagerCleaner and returns it as a
 * Cleanable, so cleaning works on that DraftManager.
 */
package app.di3

import app.draft.DraftManagerCleaner
import app.export3.Cleanable
import app.media.gallery.DraftManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ProcessorDefinition2 : Function2<Scope, ParametersHolder, Cleanable> {

    override fun invoke(p1: Scope, p2: ParametersHolder): Cleanable {
        return DraftManagerCleaner(
            draftManager = p1.get<DraftManager>()
        )
    }

}
