/*
 * Abstracts where the device's PerformanceClass comes from, so capability checks and resolution
 * choices can share one source.
 */
package app.render

interface HardwareClassProvider {

    fun getHardwareClass(): PerformanceClass

}
