package logging

/**
 * Level NONE rejects every level except NONE, and write discards even that.
 */
class SilentLogger : BaseLogger(LogLevel.NONE) {

    override fun write(level: LogLevel, msg: String) {
        // Intentionally discards all messages
    }
}
