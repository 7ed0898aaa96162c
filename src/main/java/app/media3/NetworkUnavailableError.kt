/*
 * A single IOException instance for an unavailable network, shared by every use.
 */
package app.media3

import java.io.IOException

object NetworkUnavailableError : IOException("Network unavailable")
