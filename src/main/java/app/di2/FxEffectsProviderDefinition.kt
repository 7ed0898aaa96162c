/*
 * Koin definition assembling EditorEffects from four lists obtained from EffectRegistry. Visual
 * effects are fetched using the names from the fxEffectsProvider list provider, then sorted by the
 * order from fxEffectsOrderProvider. Transitions are sorted by id against
 * transitionEffectsOrderProvider only when that order is non-empty. Speed and equalizer effects
 * are passed through exactly as the registry returns them.
 */
package app.di2

import app.editor.EditorEffects
import app.media.gallery.EffectOrderProvider
import app.media.gallery.ListProvider
import app.android.sortByOrder
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import video.effect.EffectRegistry

internal object FxEffectsProviderDefinition : Function2<Scope, ParametersHolder, EditorEffects> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): EditorEffects {
        val context = scope.androidContext()
        val videoEffectNames = scope.get<ListProvider>(named("fxEffectsProvider")).provide()
        val visualEffects = EffectRegistry.getEnabledVisualEffects(context, videoEffectNames)
        val videoEffectsOrder =
            scope.get<EffectOrderProvider>(named("fxEffectsOrderProvider")).provide()
        // Visual effects are matched by their resolved string resource, so entries in the order
        // list must equal the displayed names in the current locale, not ids.
        val sortedVisualEffects = visualEffects.sortByOrder(
            order = videoEffectsOrder,
            selector = { context.getString(it.nameRes) }
        )
        val transitionProviders = EffectRegistry.getTransitionProviders(context)
        val transitionEffectsOrderProvider =
            scope.get<EffectOrderProvider>(named("transitionEffectsOrderProvider"))
        // Transitions keep their default order unless an explicit order is provided
        val sortedTransitionEffects = if (transitionEffectsOrderProvider.provide().isNotEmpty()) {
            // provide() is called a second time here, so both calls must return the same list for
            // the emptiness check to hold.
            transitionProviders.sortByOrder(
                order = transitionEffectsOrderProvider.provide(),
                selector = { it.id }
            )
        } else {
            transitionProviders
        }
        return EditorEffects(
            visual = sortedVisualEffects,
            time = EffectRegistry.getEnabledSpeedEffects(context),
            equalizer = EffectRegistry.getEnabledEqualizerEffects(context),
            transitions = sortedTransitionEffects
        )
    }
}
