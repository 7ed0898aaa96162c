/*
 * Declaration order sets severity, so at NONE, debug, info and error never write.
 */
package logging

enum class LogLevel {
    DEBUG,
    INFO,
    ERROR,
    NONE
}
