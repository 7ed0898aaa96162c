/*
 * Defines a debug command that writes its output through a PrintWriter, with a companion holding
 * one shared instance.
 */
package debug

import java.io.PrintWriter

interface DebugCommand {
    fun execute(prefix: String, writer: PrintWriter, args: Array<String?>): Boolean

    companion object DebugCommandHolder {

        var command: DebugCommand? = null
            private set
    }
}
