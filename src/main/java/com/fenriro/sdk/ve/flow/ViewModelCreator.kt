/*
 * Builds a Koin ViewModelProvider.Factory for VideoCreationViewModel from the stored owner,
 * qualifier, parameter producer and scope.
 */
package com.fenriro.sdk.ve.flow

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.getViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import app.export.draft.VideoCreationViewModel

class ViewModelCreator(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // No saved-state bundle is passed, and a fresh factory is built on every call rather than
        // cached.
        return getViewModelFactory(
            owner = owner,
            clazz = VideoCreationViewModel::class,
            qualifier = qualifier,
            state = null,
            parameters = parameters,
            scope = scope
        )
    }
}
