package app.gallery4

/**
 * Something that listens to an outside source between register and unregister.
 */
interface Registrable {
    fun register()
    fun unregister()
}
