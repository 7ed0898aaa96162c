/*
 * Builds the app's Koin module from the ServiceModule declarations.
 */
package injection

import org.koin.core.module.Module
import org.koin.dsl.module

internal class AppModuleHolder {
    val module: Module = module(moduleDeclaration = ServiceModule)
}
