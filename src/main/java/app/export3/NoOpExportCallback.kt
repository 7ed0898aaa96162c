/*
 * Cleanable whose clean call has no effect.
 */
package app.export3

class NoOpExportCallback : Cleanable {
    override fun clean() {}
}
