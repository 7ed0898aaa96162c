package container

import app.timing.Timing
import logging.LogLevel
import module.Module

/**
 * Instances can only be made through create().
 */
class XcodeReverser private constructor() {

    /** Provides access to the container holding the registered definitions. */
    val registry = DependencyContainer()

    /**
     * Defaults to true, so modules may replace existing definitions unless this is turned off
     * before loading.
     */
    private var allowOverride = true

    /** Sets [allowOverride] flag that is passed along when modules are registered. */
    fun setAllowOverride(allow: Boolean) { allowOverride = allow }

    /** Closes the [registry]. */
    fun clear() { registry.close() }

    /** Adds given [modules] to the [registry]. */
    fun loadModules(modules: List<Module>): XcodeReverser {
        // Timing and the definition count are only computed when INFO logging is on; otherwise
        // modules are just registered.
        if (registry.logger.isAt(LogLevel.INFO)) {
            val time = Timing.measureMillis { registerModules(modules) }
            val definitionsLoaded = registry.definitionRegistry.size()
            registry.logger.info("loaded $definitionsLoaded definitions - $time ms")
        } else {
            registerModules(modules)
        }
        return this
    }

    /** See [loadModules]. */
    fun loadModulesArray(vararg modules: Module) = loadModules(modules.toList())

    private fun registerModules(modules: List<Module>) {
        registry.loadModules(modules, allowOverride)
    }

    companion object {

        /** Creates a new instance of [XcodeReverser]. */
        fun create(): XcodeReverser = XcodeReverser()
    }
}
