package app.effects3

import java.io.IOException

/**
 * Too little free space to download and unpack an effect.
 */
class NotEnoughSpaceException : IOException("Not enough free space")
