/*
 * Lists three source kinds: remote, local, or remote and local together.
 */
package app.garnerex

enum class SourceType {
    REMOTE_LOCAL,
    REMOTE,
    LOCAL
}
