/*
 * Holds the process-wide counter that numbers decoder workers from 1.
 */
package app.audio.decode

import java.util.concurrent.atomic.AtomicInteger

val workerIdCounter = AtomicInteger(0)
