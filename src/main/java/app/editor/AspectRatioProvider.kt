/*
 * Contract for a source that supplies one AspectRatioOption per call.
 */
package app.editor

interface AspectRatioProvider {
    fun provide(): AspectRatioOption
}
