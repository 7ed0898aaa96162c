/*
 * Declares an IllegalArgumentException subtype that carries no message or cause.
 */
package app.editor2

class EditorConfigException: IllegalArgumentException()
