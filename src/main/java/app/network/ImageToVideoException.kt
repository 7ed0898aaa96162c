package app.network

import java.io.IOException

/**
 * A picture could not be turned into a video clip (no room to write it).
 */
class ImageToVideoException : IOException("Image could not be converted to video")
