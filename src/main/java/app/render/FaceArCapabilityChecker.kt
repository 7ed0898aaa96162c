/*
 * Reports Face AR as supported only when the hardware class is not PERF_C0_NOT_SUPPORTED and the
 * device runs API level 22 or higher.
 */
package app.render

import android.os.Build

/**
 * Provides capability check for Face AR
 */
class FaceArCapabilityChecker(private val hardwareClassProvider: HardwareClassProvider) :
    FaceArCapability {

    override fun isSupported(): Boolean =
        hardwareClassProvider.getHardwareClass() != PerformanceClass.PERF_C0_NOT_SUPPORTED
                && Build.VERSION.SDK_INT >= 22
}
