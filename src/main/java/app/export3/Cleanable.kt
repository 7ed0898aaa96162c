package app.export3

/**
 * Something that clears state left behind once an export has run.
 */
interface Cleanable {
    fun clean()
}
