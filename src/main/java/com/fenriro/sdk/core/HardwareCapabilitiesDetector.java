/*
 * Classifies the running device into a PerformanceClass by rules tried in a fixed order and
 * returns the first hit. Model rules are matched against Build.HARDWARE, BOARD, DEVICE and MODEL,
 * then SoC rules against Build.HARDWARE, then GPU rules against the GL renderer string. If none of
 * these match, the class falls back to one derived from the ABI and core count. Every rule matches
 * by case-insensitive substring, and a pair rule needs both of its tokens somewhere in the text.
 * All tables are filled once in static initialisers and only read afterwards.
 */
package com.fenriro.sdk.core;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import app.render.PerformanceClass;

public class HardwareCapabilitiesDetector {

    // Devices recognition with device, board and SoC recognition

    private static final Map<String, PerformanceClass> modelPerformance = new HashMap<>();

    static {
        // Devices
        modelPerformance.put("SM-A105F", PerformanceClass.PERF_C3_MEDIUM);
        modelPerformance.put("SM-J260F", PerformanceClass.PERF_C1_LOWEST);
        modelPerformance.put("Redmi 6A", PerformanceClass.PERF_C1_LOWEST);

        // These keys name a SoC, a device code and a model, because findPerformanceByModel tests
        // each key against four Build fields; a match here wins over every SoC and GPU rule.
        modelPerformance.put("exynos7580", PerformanceClass.PERF_C0_NOT_SUPPORTED);
        modelPerformance.put("a5xelte", PerformanceClass.PERF_C0_NOT_SUPPORTED);
        modelPerformance.put("SM-A510F", PerformanceClass.PERF_C0_NOT_SUPPORTED);
    }

    private static final Map<Pair<String, String>, PerformanceClass> socPerformance = new HashMap<>();

    static {
        // Flagships common rules for SoCs
        socPerformance.put(new Pair<>("exynos", "8895"), PerformanceClass.PERF_C4_HIGH);
        socPerformance.put(new Pair<>("exynos", "9810"), PerformanceClass.PERF_C4_HIGH);
        socPerformance.put(new Pair<>("exynos", "9820"), PerformanceClass.PERF_C4_HIGH);
        // The tokens need not be adjacent: a hardware string containing both "exynos" and "990"
        // matches this rule. If several pairs match one string, HashMap iteration order decides
        // which class is returned.
        socPerformance.put(new Pair<>("exynos", "990"), PerformanceClass.PERF_C5_HIGHEST);

        socPerformance.put(new Pair<>("kirin", "970"), PerformanceClass.PERF_C4_HIGH);
        socPerformance.put(new Pair<>("kirin", "980"), PerformanceClass.PERF_C4_HIGH);
        socPerformance.put(new Pair<>("kirin", "990"), PerformanceClass.PERF_C5_HIGHEST);
    }

    private static final Map<Pair<String, String>, PerformanceClass> gpuPerformance = new HashMap<>();

    static {
        // Mid-class adreno GPUs
        gpuPerformance.put(new Pair<>("adreno", "512"), PerformanceClass.PERF_C4_HIGH);
        gpuPerformance.put(new Pair<>("adreno", "530"), PerformanceClass.PERF_C4_HIGH);
        gpuPerformance.put(new Pair<>("adreno", "540"), PerformanceClass.PERF_C4_HIGH);
        // Adreno 610 to 639
        for (int ver = 610; ver < 640; ver++) {
            // Adds one entry for each number from 610 to 639, because matching is by substring and
            // not by numeric range.
            gpuPerformance.put(new Pair<>("adreno", Integer.toString(ver)), PerformanceClass.PERF_C4_HIGH);
        }
        // High-class Adreno GPUs
        gpuPerformance.put(new Pair<>("adreno", "640"), PerformanceClass.PERF_C5_HIGHEST);
        gpuPerformance.put(new Pair<>("adreno", "650"), PerformanceClass.PERF_C5_HIGHEST);
        // Equivalent mali
        gpuPerformance.put(new Pair<>("mali", "g78"), PerformanceClass.PERF_C5_HIGHEST);
    }

    /**
     * Null or empty text yields false even when no tokens are given. Lower-casing both sides with
     * Locale.ENGLISH keeps the result independent of the device locale.
     */
    private static boolean containsAllIgnoreCase(String text, String... tokens) {
        if (!TextUtils.isEmpty(text)) {
            String textLowerCase = text.toLowerCase(Locale.ENGLISH);
            for (String token : tokens) {
                if (!textLowerCase.contains(token.toLowerCase(Locale.ENGLISH))) return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the class of the first pair whose two tokens both occur in text, or null for null
     * text or no match. For example, renderer "Adreno (TM) 640" contains "adreno" and "640", which
     * gives PERF_C5_HIGHEST.
     */
    private static PerformanceClass findPerformanceByPair(String text, Map<Pair<String, String>, PerformanceClass> dictionary) {
        if (text != null) {
            for (Map.Entry<Pair<String, String>, PerformanceClass> entry : dictionary.entrySet()) {
                Pair<String, String> pairRule = entry.getKey();
                if (containsAllIgnoreCase(text, pairRule.first, pairRule.second)) return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Empty or null Build fields never match, and when more than one key matches, HashMap order
     * picks the winner.
     */
    private static PerformanceClass findPerformanceByModel() {
        for (Map.Entry<String, PerformanceClass> entry : modelPerformance.entrySet()) {
            String key = entry.getKey();
            if (containsAllIgnoreCase(Build.HARDWARE, key)
                    || containsAllIgnoreCase(Build.BOARD, key)
                    || containsAllIgnoreCase(Build.DEVICE, key)
                    || containsAllIgnoreCase(Build.MODEL, key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    public static PerformanceClass detectPerformance(String glRenderer) {
        // getAbi comes from the native core library.
        final DeviceAbi abi = getAbi();
        final int cores = Runtime.getRuntime().availableProcessors();

        // Logs every input the rules below depend on, so a classification can be explained from
        // the log.
        Log.d("HardwareCapDetector", "Hardware.BOARD = " + Build.BOARD);
        final String cpuDescription = Build.HARDWARE;
        Log.d("HardwareCapDetector","Hardware.HARDWARE = " + cpuDescription);
        Log.d("HardwareCapDetector","Hardware.DEVICE = " + Build.DEVICE);
        Log.d("HardwareCapDetector","Hardware.MODEL = " + Build.MODEL);
        Log.d("HardwareCapDetector","Hardware.MANUFACTURER = " + Build.MANUFACTURER);
        Log.d("HardwareCapDetector","Hardware.BRAND = " + Build.BRAND);
        Log.d("HardwareCapDetector","Hardware.ABI = " + abi.toString());
        Log.d("HardwareCapDetector","Hardware.Cores = " + cores);
        Log.d("HardwareCapDetector","Hardware.Renderer = " + glRenderer);

        PerformanceClass perf;

        // Check model rules
        perf = findPerformanceByModel();
        if (perf != null) return perf;

        // Check rules for SoC
        perf = findPerformanceByPair(cpuDescription, socPerformance);
        if (perf != null) return perf;

        // Check rules for GPU
        perf = findPerformanceByPair(glRenderer, gpuPerformance);
        if (perf != null) return perf;

        // If no such model in the map, then detect performance depending on ABI and Cores
        switch (abi) {
            case ARM_V8:
                // On 64-bit ARM, 8 or more cores gives PERF_C3_MEDIUM, so an 8-core device rates
                // medium and a 6-core one rates PERF_C2_LOW.
                return cores >= 8 ? PerformanceClass.PERF_C3_MEDIUM : PerformanceClass.PERF_C2_LOW;
            case ARM_V7:
                if (cores < 4) {
                    // Fewer than 4 cores is not supported
                    return PerformanceClass.PERF_C0_NOT_SUPPORTED;
                } else if (cores >= 8) {
                    return PerformanceClass.PERF_C2_LOW;
                } else {
                    // For 32bits ARM check if underlying CPU can support 64bits
                    return isArmv8Cpu() ? PerformanceClass.PERF_C1_LOWEST : PerformanceClass.PERF_C0_NOT_SUPPORTED;
                }
            // Both x86 ABIs get the lowest supported class whatever the core count; any other ABI
            // falls through to not supported.
            case X86:
            case X86_64:
                return PerformanceClass.PERF_C1_LOWEST;
            default:
                return PerformanceClass.PERF_C0_NOT_SUPPORTED;
        }
    }

    /**
     * Scans /proc/cpuinfo line by line in lower case. A line with "cpu", "architecture" and an "8"
     * anywhere, as in "CPU architecture: 8", counts as a 64-bit CPU, and so does a line with
     * "processor" and "aarch64". A missing or unreadable file is logged and yields false, and
     * try-with-resources closes the Scanner on every path.
     */
    private static boolean isArmv8Cpu() {
        try {
            try (Scanner s = new Scanner(new File("/proc/cpuinfo"))) {
                while (s.hasNextLine()) {
                    final String line = s.nextLine().toLowerCase(Locale.ENGLISH);

                    if (line.contains("cpu") && line.contains("architecture") && line.contains("8")) { // armv8
                        return true;
                    }

                    if (line.contains("processor") && line.contains("aarch64")) {    // aarch64 (processor : AArch64 Processor rev 4 (aarch64) )
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("HardwareCapDetector", Log.getStackTraceString(e));
        }

        return false; // may be as low as armv7
    }

    private static DeviceAbi getAbi() {
        return NativeCoreSdk.getAbi();
    }
}
