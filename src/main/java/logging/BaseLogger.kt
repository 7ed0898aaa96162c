/*
 * Filters messages by a minimum level before passing them to the subclass's write. logLazy skips
 * building the message string when the level is disabled.
 */
package logging

abstract class BaseLogger(private var level: LogLevel) {

    abstract fun write(level: LogLevel, msg: String)

    /**
     * Uses enum order: with level INFO, INFO and ERROR pass while DEBUG is dropped.
     */
    private fun isLevelEnabled(lvl: LogLevel) =
        level <= lvl

    private fun log(level: LogLevel, msg: String) {
        if (isLevelEnabled(level))
            write(level, msg)
    }

    fun logLazy(lvl: LogLevel, msg: () -> String) {
        if (isEnabled(lvl))
            log(lvl, msg())
    }

    fun isEnabled(lvl: LogLevel) =
        level <= lvl

    @Suppress("UNUSED")
    fun debug(msg: String) = log(LogLevel.DEBUG, msg)

    fun info(msg: String) = log(LogLevel.INFO, msg)

    fun error(msg: String) = log(LogLevel.ERROR, msg)
}
