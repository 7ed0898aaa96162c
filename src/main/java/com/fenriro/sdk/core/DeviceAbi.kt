package com.fenriro.sdk.core

/**
 * Instruction set the process runs with, as reported by the native core library.
 */
enum class DeviceAbi {
    ARM_V7,
    ARM_V8,
    X86,
    X86_64,
    UNKNOWN
}
