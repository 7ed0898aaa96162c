/*
 * Checks the rule order of detectPerformance: a device-model or hardware (SoC) rule from Build
 * overrides the class derived from the GPU string, and an unmatched GPU on an x86 device gets the
 * lowest class.
 */
package com.fenriro.sdk.core

import app.render.PerformanceClass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HardwareCapabilitiesDetectorTest {

    @Test
    fun gpuRuleDecidesWhenNoDeviceRuleMatches() {
        // No Build rule is set here, so only the GPU string decides: 640 maps to highest and 618
        // to high.
        assertEquals(PerformanceClass.PERF_C5_HIGHEST, HardwareCapabilitiesDetector.detectPerformance("Adreno (TM) 640"))
        assertEquals(PerformanceClass.PERF_C4_HIGH, HardwareCapabilitiesDetector.detectPerformance("Adreno (TM) 618"))
    }

    @Test
    fun deviceModelRuleWinsOverGpuRule() {
        ShadowBuild.setModel("SM-A510F")

        assertEquals(PerformanceClass.PERF_C0_NOT_SUPPORTED, HardwareCapabilitiesDetector.detectPerformance("Adreno (TM) 640"))
    }

    @Test
    fun socRuleWinsOverGpuRule() {
        ShadowBuild.setHardware("exynos9810")

        assertEquals(PerformanceClass.PERF_C4_HIGH, HardwareCapabilitiesDetector.detectPerformance("Mali-G78 MP14"))
    }

    @Test
    fun unknownX86DeviceFallsBackToLowestClass() {
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "x86"))

        assertEquals(PerformanceClass.PERF_C1_LOWEST, HardwareCapabilitiesDetector.detectPerformance("Some GPU"))
    }
}
