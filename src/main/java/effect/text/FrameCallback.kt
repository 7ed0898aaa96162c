package effect.text

/**
 * Pixel layout a render engine hands a processed picture back in.
 */
enum class FrameCallback { RGBA, RGB, BGR, BGRA, ARGB }
