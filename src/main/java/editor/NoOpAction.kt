/*
 * Shared callback that does nothing when invoked.
 */
package editor

internal val NOP: () -> Unit = {}
