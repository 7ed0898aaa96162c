/*
 * Binds a DraftsFragmentLauncher as the UiRequestContract typed with Draft and FragmentActivity.
 * Nothing is resolved from the Koin scope, and the parameters are ignored.
 */
package app.di3

import app.progress.DraftsFragmentLauncher
import app.ui.UiRequestContract
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.core.data.Draft
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DraftRepositoryDefinition : Function2<Scope, ParametersHolder, UiRequestContract<Draft, FragmentActivity>> {
    override fun invoke(p1: Scope, p2: ParametersHolder): UiRequestContract<Draft, FragmentActivity> {
        return DraftsFragmentLauncher()
    }
}
