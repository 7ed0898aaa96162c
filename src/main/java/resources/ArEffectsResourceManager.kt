package resources

import app.resources.ResourceManager

/** Where AR effects are kept: the effects' [ResourceManager] (its `storageEffectsDir`). */
typealias ArEffectsResourceManager = ResourceManager
