// Stand-in for the native library native-core-sdk (libnative-core-sdk.so, JNI getAbi of
// HardwareCapabilitiesDetector), which cannot be had here: reports the primary ABI of the process
// from Build.SUPPORTED_ABIS.
package com.fenriro.sdk.core;

import android.os.Build;

final class NativeCoreSdk {

    private NativeCoreSdk() {
    }

    static DeviceAbi getAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        String abi = abis != null && abis.length > 0 ? abis[0] : "";
        switch (abi) {
            case "arm64-v8a":
                return DeviceAbi.ARM_V8;
            case "armeabi-v7a":
            case "armeabi":
                return DeviceAbi.ARM_V7;
            case "x86":
                return DeviceAbi.X86;
            case "x86_64":
                return DeviceAbi.X86_64;
            default:
                return DeviceAbi.UNKNOWN;
        }
    }
}
