package app.editor

/**
 * The colour (LUT) filter of a session, kept by its name.
 */
data class ColorParams(
    val name: String
)
