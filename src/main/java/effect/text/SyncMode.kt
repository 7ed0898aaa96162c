/*
 * Lists four synchronization modes covering synchronous, tracking-dependent and asynchronous
 * consistency variants.
 */
package effect.text

enum class SyncMode {
    SYNCHRONOUS, DEFAULT_SYNCHRONOUS_WHEN_TRACKING, ASYNCHRONOUS_INCONSISTENT, ASYNCHRONOUS_CONSISTENT
}
