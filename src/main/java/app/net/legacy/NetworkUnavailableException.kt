/*
 * IOException subclass with a fixed message; each construction creates a new instance.
 */
package app.net.legacy

import java.io.IOException

class NetworkUnavailableException : IOException("Network unavailable")
