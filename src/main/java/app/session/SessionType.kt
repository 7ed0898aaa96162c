/*
 * Two values that tell a new session from a restored one.
 */
package app.session

enum class SessionType {

    NEW_SESSION,
    RESTORED_SESSION,
}
