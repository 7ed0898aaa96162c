package app.render

/**
 * Face-AR resources of the editor: set up once before the first engine is built, and released
 * with it. Both steps do nothing unless an implementation needs them.
 */
interface EditorUtilityManager {
    fun initialize() {}

    fun onReleased() {}
}
